/*
 * Finds an enum constant by the value of its codeValue field, falling back to a supplied default.
 */
package com.evberia.woyou.utils.lang;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EnumUtils
{
	public static <T> T get(T[] enumType,Object codeValue,T... defaultValue)
	{
		T result = null;

		try
		{
			// values() is called through the first array element, so an empty array fails and is
			// caught; matching compares string forms, so 2 matches a codeValue of "2".
			Method method = enumType[0].getClass().getMethod("values");
			T[] obj = (T[]) method.invoke(enumType[0]);
			Field codeValueField = null;
			for (T t : obj)
			{
				codeValueField = t.getClass().getDeclaredField("codeValue");
				codeValueField.setAccessible(true);
				codeValueField.get(t);
				if (String.valueOf(codeValue).equals(codeValueField.get(t) + ""))
				{
					result = t;
					break;
				}
			}
		} catch (Exception e)
		{
			Log.w(TAG, "Utils_Enum" + e);
		}
		if (result == null && defaultValue.length > 0)
		{
			result = defaultValue[0];
		}
		return result;
	}

	private static final String TAG = "EnumUtils";

	public static void main(String[] args)
	{

	}

}
