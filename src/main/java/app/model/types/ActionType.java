/*
 * Three actions, each carrying a lowercase string that getValue returns.
 */
package app.model.types;

public enum ActionType {

	ADD ("add"), MODIFY("modify"), DELETE("delete");
	
	private String value;
	
	private ActionType(String value){
		this.value =  value;
	}

	public String getValue() {
		return value;
	}
}
