/*
 * Holds the create statements that DatabaseHelper.onCreate runs in order. One table stores bank
 * SMS rows keyed by integer, and the other stores default-value rows keyed by a text id with
 * unique names.
 */
package app.db;

public interface DbSchema {

	   static String[] CREATE_TABLES = new String[] {
		   "create table if not exists  TABLE_BANK_SMS"
		           + " ( _id integer primary key,sender text not null, body text, location text, is_expense_filed text,time_long integer, expense_id text, time text )",
		   "create table if not exists  TABLE_SMS_EXPENSE_DEFAULT_VALUES"
		           + " ( _id text primary key,name text not null unique, model text,extraField text,isAutoEnabled integer)"
	};
}
