/*
 * Holds nine string fields that describe a menu item. Each field has a getter and a setter, and no
 * value is checked. Every field stays null until its setter is called.
 */
package jp.dradania.vx.util.activelocalsecurity;

public class ItemInfo {
	private String authority;
	private String command;
	private String argumentKey;
	private String mimeType;
	private String argument;
	private String btnTitle;
	private String packageName;
	/**
	 * The reading and title are stored separately, so code that reads one does not get the other.
	 */
	private String reading;
	/**
	 * The intent is kept as a String, not as an Intent object, so any use has to build the Intent
	 * itself.
	 */
	private String intent;

	public String getArgumentKey() {
		return argumentKey;
	}

	public void setArgumentKey(String argumentKey) {
		this.argumentKey = argumentKey;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}
	
	public String getBtnTitle() {
		return btnTitle;
	}

	public void setBtnTitle(String btnTitle) {
		this.btnTitle = btnTitle;
	}

	public String getReading() {
		return reading;
	}

	public void setReading(String reading) {
		this.reading = reading;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String pack) {
		this.packageName = pack;
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getIntent() {
		return intent;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}
	
	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

}
