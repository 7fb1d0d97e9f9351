/*
 * Callbacks an implementer supplies to take a state code, show a Response, show an error string,
 * and show several UI elements.
 */
package com.eltanix.common;

public interface QianyuInterface {

	public abstract void setState(int state);
	public abstract void showRecordUI();
	public abstract void showSRResult(Response response, boolean saveRawText);
	public abstract void showError(String string);
	public abstract void showFinishBtn();
	public abstract void showAnimation();
	public abstract void showProgress();

}
