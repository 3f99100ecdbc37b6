/*
 * Copies field values between objects by reflection, either into a new instance of the same class
 * or into an existing target.
 */
package com.evberia.woyou.utils.lang;

import com.evberia.woyou.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Cloner
{
	private final String TAG;

	public Cloner()
	{
		super();
		TAG = "Cloner";
	}

	public <T> T copy(T t)
	{
		if (t != null)
		{
			T r = null;
			try
			{
				Class<?> clz = t.getClass();

				Constructor<?>[] cons = clz.getDeclaredConstructors();
				for (Constructor<?> con : cons)
				{
					con.setAccessible(true);
				}
				// Needs a no-argument constructor; only fields declared in the object's own class
				// are copied, by reference. If any step throws, the stack trace is printed and the
				// result is null or partly filled.
				r = (T) t.getClass().newInstance();

				Field[] fds = t.getClass().getDeclaredFields();

				for (Field f : fds)
				{
					if (Modifier.isStatic(f.getModifiers()))
					{
						continue;
					}
					f.setAccessible(true);
					f.set(r, f.get(t));
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			t = r;
		}
		return t;
	}

	public <T> T copyFromTo(Object s, T t, int superLevel)
	{
		try
		{
			if (s != null && superLevel >= 0)
			{
				// Level 0 copies fields declared in the source's class, level 1 also those of its
				// direct superclass; above 1 the exception is caught and printed, and the target
				// is returned unchanged.
				if (superLevel > 1)
				{
					throw new IllegalArgumentException();
				}
				for (int i = 0; i <= superLevel; i++)
				{
					Class<?> tClz = s.getClass();
					if (i == 1)
					{
						tClz = s.getClass().getSuperclass();
					}
					Field[] fds = tClz.getDeclaredFields();
					for (Field f : fds)
					{
						f.setAccessible(true);
						try
						{
							f.set(t, f.get(s));
							if(f.getName().startsWith("simple"))
							{
								System.out.println();
							}
						} catch (Exception ee)
						{
							// A field the target cannot take is logged and skipped, and copying
							// goes on.
							Log.warn(TAG, "Cloner:  " + t.getClass() + " 字段不存在" + f.getName());
						}
					}
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return t;

	}

	public static void main(String[] args)
	{
	}
}
