/*
 * Gson deserializer that reads the identitytype member, converts it to an IDENTITY_TYPE constant
 * and has the context deserialize the object as the mapped class: CIBusinessIdentityData for
 * BUSINESS and CISocialIdentityData for SOCIAL. CommonActionDeserializer registers it on its own
 * Gson for the identity embedded in each action.
 */
package com.bellebex.main.util;

import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.bellebex.main.dataobject.CISocialIdentityData;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CommonIdentityDeserializer implements JsonDeserializer<CICommonIdentityData> {
	private static Map<CICommonIdentityData.IDENTITY_TYPE, Class> identityClasses = 
			new TreeMap<CICommonIdentityData.IDENTITY_TYPE, Class>();
	static {
		identityClasses.put(CICommonIdentityData.IDENTITY_TYPE.BUSINESS, CIBusinessIdentityData.class);
		identityClasses.put(CICommonIdentityData.IDENTITY_TYPE.SOCIAL, CISocialIdentityData.class);
	}
	
	private Gson gson = new Gson();

	@Override
	public CICommonIdentityData deserialize(JsonElement json, 
			Type typeOfT, JsonDeserializationContext context) {
		
		return parseIdentity(json, typeOfT, context);
	}

	public CICommonIdentityData parseIdentity(JsonElement json, Type typeOfT,
			JsonDeserializationContext context){
		// identitytype must be present; a missing member throws here, outside the try, and is not
		// wrapped.
		String strIdentityType = json.getAsJsonObject().get("identitytype").getAsString();
		CICommonIdentityData.IDENTITY_TYPE identityType = null;
		try{
			// The name must match a constant exactly. An unknown name makes valueOf throw, and
			// that or any deserialization failure becomes a RuntimeException naming the string.
			identityType = CICommonIdentityData.IDENTITY_TYPE.valueOf(strIdentityType);
			return context.deserialize(json, identityClasses.get(identityType));
		}catch(Exception exception){
			throw new RuntimeException("Unknow class: " + strIdentityType);
		}
	}
}
