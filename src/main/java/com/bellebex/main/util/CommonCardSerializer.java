/*
 * Gson serializer that writes a card as its concrete class, looked up in cardClasses from
 * getCardtype(), and yields null for a null card. Its keys mirror those of CommonCardDeserializer,
 * which selects the class from the cardtype member when reading.
 */
package com.bellebex.main.util;

import com.bellebex.main.dataobject.CCActivityCardData;
import com.bellebex.main.dataobject.CCCommonCardData;
import com.bellebex.main.dataobject.CCMessageCardData;
import com.bellebex.main.dataobject.CCProjectCardData;
import com.bellebex.main.dataobject.CCQuestionCardData;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CommonCardSerializer implements JsonSerializer<CCCommonCardData>{
	private static Map<String, Class> cardClasses = new TreeMap<String, Class>();
	static {
		cardClasses.put("card_message", CCMessageCardData.class);
		cardClasses.put("card_question", CCQuestionCardData.class);
		cardClasses.put("card_project", CCProjectCardData.class);
		cardClasses.put("card_activity", CCActivityCardData.class);
	}
	
	public CommonCardSerializer() {
	}
	
	public JsonElement serialize(CCCommonCardData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		return serializeCard(src, typeOfSrc, context);
	}
	
	public JsonElement serializeCard(CCCommonCardData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonElement obj = null;
		try{
			// A null src skips the lookup and gives null. Any exception while serializing is
			// rethrown naming the card type.
			obj = src == null ? null : context.serialize(src, cardClasses.get(src.getCardtype()));
		}catch(Exception exception){
			throw new RuntimeException("Unknow class: " + src.getCardtype());
		}
		
		return obj;
	}
}
