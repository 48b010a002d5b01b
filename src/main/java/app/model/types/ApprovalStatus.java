/*
 * Two approval states, where toLabel gives "APPROVED" or "DECLINE", and null for a null argument.
 */
package app.model.types;

public enum ApprovalStatus {

	APPROVED,
	DECLINED;
	
	public static String toLabel(ApprovalStatus approvalStatus){
	   if(approvalStatus == APPROVED){
		   return "APPROVED";
	   }else if(approvalStatus == DECLINED){
		   return "DECLINE";
	   }else
		   return null;
	}
	
}
