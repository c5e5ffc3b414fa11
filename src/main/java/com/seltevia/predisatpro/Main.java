/*
 * Main screen bound to this package's Common helper, with changeProLayout left empty.
 */
package com.seltevia.predisatpro;

public class Main extends com.seltevia.predisatlib.Main {
	@Override
	protected Common newCommon() {
		return new Common(this);
	}

	@Override
	protected void changeProLayout() {}
}
