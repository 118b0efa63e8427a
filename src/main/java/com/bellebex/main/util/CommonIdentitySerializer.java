/*
 * Gson serializer that writes an identity as its concrete class, chosen from identityClasses by
 * getIdentitytype(), and returns null for a null identity. It mirrors the BUSINESS and SOCIAL
 * mapping of CommonIdentityDeserializer.
 */
package com.bellebex.main.util;

import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CommonIdentitySerializer implements JsonSerializer<CICommonIdentityData>{
	private static Map<CICommonIdentityData.IDENTITY_TYPE, Class> identityClasses = new TreeMap<CICommonIdentityData.IDENTITY_TYPE, Class>();
	static {
		identityClasses.put(CICommonIdentityData.IDENTITY_TYPE.BUSINESS, CIBusinessIdentityData.class);
		identityClasses.put(CICommonIdentityData.IDENTITY_TYPE.SOCIAL, CISocialIdentityData.class);
	}
	
	public CommonIdentitySerializer() {
	}
	
	public JsonElement serialize(CICommonIdentityData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		return serializeIdentity(src, typeOfSrc, context);
	}
	
	public JsonElement serializeIdentity(CICommonIdentityData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonElement obj = null;
		try{
			// Passing the mapped class makes the context serialize the subclass; any exception is
			// rethrown naming the identity type.
			obj = src == null ? null : context.serialize(src, identityClasses.get(src.getIdentitytype()));
		}catch(Exception exception){
			throw new RuntimeException("Unknow class: " + src.getIdentitytype().name());
		}
		
		return obj;
	}
}
