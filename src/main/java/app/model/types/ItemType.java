/*
 * Item kinds, each with a distinct integer code, where only PAST's code is positive.
 */
package app.model.types;

public enum ItemType {
	MESSAGE(-1), ONGOING(-4), PAST(1), EDIT(-2), HEADER(-3),  ADD(-5);
	
	private int code;
	
	ItemType(int i){
		code = i;
	}
	
	public int getCode() {
		return code;
	}

}
