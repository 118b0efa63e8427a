/*
 * Gson deserializer that rebuilds CACommonActionData objects from JSON. The identityData member is
 * parsed first, with a private Gson that routes CICommonIdentityData through
 * CommonIdentityDeserializer. actiontype then selects which subclass to build from that identity
 * and card_docid, and three types also take a text member. Last, the creation time fields and
 * action_docid are set on the result. identityData may be either an object or a JSON string, and
 * the string is the form CommonActionSerializer writes.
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
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the concrete action subclass from actiontype. The switch below decides the class;
 * actionClasses is not read here.
 */
public class CommonActionDeserializer implements JsonDeserializer<CACommonActionData> {
	/**
	 * Holds the same eleven type-to-class pairs as CommonActionSerializer's map.
	 */
	private static Map<CACommonActionData.ACTION_TYPE, Class> actionClasses = 
			new TreeMap<CACommonActionData.ACTION_TYPE, Class>();
	static {
		actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_SAMEQUESTION, CAQSameQuestionData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_ANSWER, CAQAnswerData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_INVEST, CAPInvestData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_COOPERATE, CAPCooperateData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_JOIN, CAPJoinData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_REPORT, CAPReportData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_FEESUPPORT, CAAFeeSupportData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_ENROLL, CAAEnrollData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_LIKE, CASocialLikeData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_SAVE, CASocialFavoriteData.class);
        actionClasses.put(CACommonActionData.ACTION_TYPE.ACTION_COMMENT, CASocialCommentData.class);
	}
	
	/**
	 * Kept apart from the context passed to deserialize because the identity is parsed from a
	 * string, which needs its own fromJson call with the identity adapter registered.
	 */
	private Gson gson;
	
	public CommonActionDeserializer(){
		GsonBuilder gB = new GsonBuilder();
		gB.registerTypeAdapter(CICommonIdentityData.class, new CommonIdentityDeserializer());
		this.gson = gB.create();
	}

	@Override
	public CACommonActionData deserialize(JsonElement json, 
			Type typeOfT, JsonDeserializationContext context) {
		
		return parseAction(json, typeOfT, context);
	}

	public CACommonActionData parseAction(JsonElement json, Type typeOfT,
			JsonDeserializationContext context){
		// parse identity
		JsonElement identityElement = json.getAsJsonObject().get("identityData");
		// A primitive holds the identity JSON as text, as CommonActionSerializer writes it; an
		// object is turned back into its JSON text so both forms take the same fromJson path. A
		// missing identityData member makes this line throw NullPointerException.
		String identity = identityElement.isJsonPrimitive()
				? identityElement.getAsString() : identityElement.toString();
		CICommonIdentityData identityData = gson.fromJson(
				identity, CICommonIdentityData.class);
		
		// parse action data
		CACommonActionData actionData = null;
		// action_docid, card_docid and actiontype are required; if one is missing, this throws
		// before the type is checked.
		String strActionDocId = json.getAsJsonObject().get("action_docid").getAsString();
		String strCardDocId = json.getAsJsonObject().get("card_docid").getAsString();
		String strActionType = json.getAsJsonObject().get("actiontype").getAsString();
		CACommonActionData.ACTION_TYPE actionType = null;
		// actiontype must be an exact ACTION_TYPE constant name. An unknown name, or any failure
		// inside a case such as a missing text field, ends as a RuntimeException naming the type.
		try{
			actionType = CACommonActionData.ACTION_TYPE.valueOf(strActionType);
			// Adding an ACTION_TYPE constant requires a case here; without one, actionData stays
			// null and the setters after the try fail.
			switch (actionType) {
			case ACTION_LIKE:
				actionData = new CASocialLikeData(identityData, strCardDocId);
				break;
			case ACTION_COMMENT:
				actionData = new CASocialCommentData(identityData, strCardDocId);
				// Comment, answer and fee-support actions also read text; the other eight types
				// ignore it.
				String strComment = json.getAsJsonObject().get("text").getAsString();
				((CASocialCommentData) actionData).setText(strComment);
				break;
			case ACTION_SAVE:
				actionData = new CASocialFavoriteData(identityData, strCardDocId);
				break;
			case ACTION_SAMEQUESTION:
				actionData = new CAQSameQuestionData(identityData, strCardDocId);
				break;
			case ACTION_ANSWER:
				actionData = new CAQAnswerData(identityData, strCardDocId);
				String strAnswer = json.getAsJsonObject().get("text").getAsString();
				((CAQAnswerData) actionData).setText(strAnswer);
				break;
			case ACTION_INVEST:
				actionData = new CAPInvestData(identityData, strCardDocId);
				break;
			case ACTION_COOPERATE:
				actionData = new CAPCooperateData(identityData, strCardDocId);
				break;
			case ACTION_REPORT:
				actionData = new CAPReportData(identityData, strCardDocId);
				break;
			case ACTION_JOIN:
				actionData = new CAPJoinData(identityData, strCardDocId);
				break;
			case ACTION_FEESUPPORT:
				actionData = new CAAFeeSupportData(identityData, strCardDocId);
				String strFeeContent = json.getAsJsonObject().get("text").getAsString();
				((CAAFeeSupportData) actionData).setText(strFeeContent);
				break;
			case ACTION_ENROLL:
				actionData = new CAAEnrollData(identityData, strCardDocId);
				break;
			} 
		}catch(Exception exception){
			// The stack trace is printed here because the rethrown exception carries only the type
			// name, not the cause.
			exception.printStackTrace();
			throw new RuntimeException("Unknow class: " + strActionType);
		}
		
		// These reads sit outside the try, so a missing createtimestr or createtimelong throws its
		// own exception rather than the "Unknow class" one.
		String strCreateTimeStr = json.getAsJsonObject().get("createtimestr").getAsString();
		actionData.setCreatetimestr(strCreateTimeStr);
		// Reading through getAsString and then Long.valueOf accepts createtimelong written either
		// as a JSON number or as a quoted digit string.
		Long createtimelong = Long.valueOf(json.getAsJsonObject().get("createtimelong").getAsString());
		actionData.setCreatetimelong(createtimelong);
		actionData.setAction_docid(strActionDocId);
		
		return actionData;
	}
}
