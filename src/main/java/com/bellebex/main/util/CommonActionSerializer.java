/*
 * Gson serializer for CACommonActionData that writes each action with the fields of its concrete
 * class and stores the identity as an embedded JSON string. The concrete class comes from
 * actionClasses, keyed by getActiontype(). CommonActionDeserializer reads the identityData string
 * back and parses it separately.
 */
package com.bellebex.main.util;

import com.bellebex.main.dataobject.CAAEnrollData;
import com.bellebex.main.dataobject.CAAFeeSupportData;
import com.bellebex.main.dataobject.CACommonActionData;
import com.bellebex.main.dataobject.CAPCooperateData;
import com.bellebex.main.dataobject.CAPInvestData;
import com.bellebex.main.dataobject.CAPJoinData;
import com.bellebex.main.dataobject.CAPReportData;
import com.bellebex.main.dataobject.CAQAnswerData;
import com.bellebex.main.dataobject.CAQSameQuestionData;
import com.bellebex.main.dataobject.CASocialCommentData;
import com.bellebex.main.dataobject.CASocialFavoriteData;
import com.bellebex.main.dataobject.CASocialLikeData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CommonActionSerializer implements JsonSerializer<CACommonActionData>{
	/**
	 * Must list every action type that gets serialized, since serializeAction passes the mapped
	 * class as the type; a type missing here passes a null class.
	 */
	private static Map<CACommonActionData.ACTION_TYPE, Class> actionClasses = new TreeMap<CACommonActionData.ACTION_TYPE, Class>();
	static {
		actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_LIKE, CASocialLikeData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_SAVE, CASocialFavoriteData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_COMMENT, CASocialCommentData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION, CAQSameQuestionData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_ANSWER, CAQAnswerData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_INVEST, CAPInvestData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_COOPERATE, CAPCooperateData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_JOIN, CAPJoinData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_REPORT, CAPReportData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT, CAAFeeSupportData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_ENROLL, CAAEnrollData.class);
	}
	
	/**
	 * Used only to turn the identity into JSON text; Gson.toJson(Object) serializes by the
	 * object's runtime class.
	 */
	final Gson gson;
	public CommonActionSerializer() {
		GsonBuilder gB = new GsonBuilder();
		gB.registerTypeAdapter(CommonIdentitySerializer.class, new CommonIdentitySerializer());
		gson = gB.create();
	}
	
	@Override
	public JsonElement serialize(CACommonActionData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		return serializeAction(src, typeOfSrc, context);
	}
	
	public JsonElement serializeAction(CACommonActionData src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		if (src == null)
			return null;
		
		JsonObject obj = null;
		try{
			// Passing the concrete class as the type makes the context serialize src as that
			// class.
			obj = (JsonObject) context.serialize(src, actionClasses.get(src.getActiontype()));
			String jsonIdentityStr = gson.toJson(src.getIdentityData());
			// Stores the identity as a string member holding JSON text, which replaces any
			// identityData member the context wrote. The reader therefore sees a JSON primitive.
			obj.addProperty("identityData", jsonIdentityStr);
		}catch(Exception exception){
			// Any failure, including a result that is not a JsonObject, is rethrown naming the
			// action type.
			throw new RuntimeException("Unknow class: " + src.getActiontype().name());
		}
		
		return obj;
	}
}
