/*
 * Holds one AllowanceCategoryDetails object, passed to the package-private constructor and kept in
 * a package-visible field.
 */
package com.melrodex.android.v2.adapters;

import com.melrodex.models.AllowanceCategoryDetails;

public class AllowanceCategoryHolder	{

	AllowanceCategoryDetails details;

	AllowanceCategoryHolder(AllowanceCategoryDetails details) {
		this.details = details;
	}
}
