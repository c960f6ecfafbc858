/*
 * Holds the analytics event names passed to mobEvent: "Action_" for user actions and "Ad_" for ad
 * results.
 */
package com.elsatia.babyface;

/**
 * Mob Event Statistics Define
 */

public class MobEventDefine {
	// Action_
	final static String MobEvent_PictureDetect = "Action_PictureDetect";

	final static String MobEvent_ChooseBoy = "Action_ChooseBoy";

	final static String MobEvent_ChooseGirl = "Action_ChooseGirl";

	final static String MobEvent_TryAgain = "Action_TryAgain";

	final static String MobEvent_BabyDetail = "Action_BabyDetail";

	final static String MobEvent_Help = "Action_Help";

	final static String MobEvent_Share = "Action_Share";

	final static String MobEvent_ShareMoment = "Action_ShareMoment";

	final static String MobEvent_ShareWeChat = "Action_ShareWeChat";

	final static String MobEvent_ShareQQ = "Action_ShareQQ";

	final static String MobEvent_ShareWeibo = "Action_ShareWeibo";

	final static String MobEvent_Predict = "Action_Predict";

	// Ad_
	final static String MobEvent_AdSplash = "Ad_Splash";

	/**
	 * Sent with a "Result" entry such as ShowSuccess, ShowFailed, SpotClosed or SpotClick.
	 */
	final static String MobEvent_AdSpot = "Ad_Spot";

	final static String MobEvent_AdVideo = "Ad_Video";
}
