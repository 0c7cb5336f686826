/*
 * Maps JVM primitive type names and descriptor letters to the JavaType enum, falling back to
 * OBJECT for anything not found. A static block fills both lookup maps from the enum constants at
 * class load, and fromField picks a map by whether the field's type is an array.
 */
package com.vs98.types;

import java.lang.reflect.Field;
import java.util.HashMap;

public class TypeLookup
{
	public static enum JavaType
	{
		BOOLEAN("boolean", 'Z', 0), BYTE("byte", 'B', 1), CHAR("char", 'C', 2), SHORT("short", 'S', 3), INT("int", 'I', 4), LONG("long", 'J', 5), FLOAT("float", 'F', 6), DOUBLE("double", 'D', 7), OBJECT("object", 'O', 8);
		
		String label;
		char typeCode;
		int sortIndex;
		
		private JavaType(String label, char typeCode, int sortIndex)
		{
			this.label = label;
			this.typeCode = typeCode;
			this.sortIndex = sortIndex;
		}
	};

	private static HashMap <String, JavaType> nameMap = new HashMap <String, JavaType>();
	private static HashMap <Character, JavaType> codeMap = new HashMap <Character, JavaType>();

	static
	{
		for (JavaType val : JavaType.values())
		{
			nameMap.put(val.label, val);
			codeMap.put(val.typeCode, val);
		}
	}
	
	public final static JavaType fromCode(char typeCode)
	{
		JavaType type = codeMap.get(typeCode);
		
		if (type == null)
			return JavaType.OBJECT;
		
		return type;
	}

	public final static JavaType fromName(String typeName)
	{
		JavaType type = nameMap.get(typeName);
		
		if (type == null)
			return JavaType.OBJECT;
		
		return type;
	}
	
	public final static JavaType fromField(Field field)
	{
		// Non-arrays match by type name, so int gives INT and any class name gives OBJECT. Arrays
		// use the letter after '[': int[] is named "[I" and gives INT, while String[] and int[][]
		// yield 'L' and '[', which are not in the map, so OBJECT.
		if (!field.getType().isArray())
			return fromName(field.getType().getName());
		else
			return fromCode(field.getType().getName().charAt(1));
	}
}
