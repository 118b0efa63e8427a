/*
 * Gson deserializer that picks the concrete card class from the cardtype member and lets the
 * context deserialize the whole object as that class. Its four keys match those in
 * CommonCardSerializer, so a card written by one is read back by the other.
 */
package com.bellebex.main.util;

import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CommonCardDeserializer implements JsonDeserializer<CCCommonCardData> {
	private static Map<String, Class> cardClasses = new TreeMap<String, Class>();
	static {
		cardClasses.put("card_message", CCMessageCardData.class);
		cardClasses.put("card_question", CCQuestionCardData.class);
		cardClasses.put("card_project", CCProjectCardData.class);
		cardClasses.put("card_activity", CCActivityCardData.class);
	}
	
	private Gson gson = new Gson();

	@Override
	public CCCommonCardData deserialize(JsonElement json, 
			Type typeOfT, JsonDeserializationContext context) {
		
		return parseCard(json, typeOfT, context);
	}

	public CCCommonCardData parseCard(JsonElement json, Type typeOfT,
			JsonDeserializationContext context){
		// A missing cardtype member throws here, outside the try, so it is not reported as "Unknow
		// class".
		String strCardType = json.getAsJsonObject().get("cardtype").getAsString();

		try{
			// Any exception from this call is rethrown naming the type; a cardtype not in
			// cardClasses gives a null class here.
			return context.deserialize(json, cardClasses.get(strCardType));
		}catch(Exception exception){
			throw new RuntimeException("Unknow class: " + strCardType);
		}
	}
}
