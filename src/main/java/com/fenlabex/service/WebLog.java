package com.fenlabex.service;

import android.os.AsyncTask;

import com.fenlabex.utils.AVC;

/**
 * Fire-and-forget event logger. Each call makes one GET for a gif on the API host, with the event
 * carried in the query string. Callers get no result, and failures are only printed.
 */
public class WebLog {
	private static WebLog sSingleton = new WebLog();
	public static WebLog getSingleton(){
		return sSingleton;
	}
	
	private WebLog(){}
	
//	firstopen	第一次打开客户端
	public void firstOpen(){
		send("firstopen");
	}
	
//	OpenDiDi	登录后打开客户端
	public void openDiDi(){
		send("OpenDiDi");
	}
	
	public void unLoginPhotoClick(String abTest) {
		// Calls equals on abTest, so a null throws. Any value other than "a" or "b" logs nothing.
		if(abTest.equals("a")){
//			unloginphotoclick	新流程，点击发送图片
			send("unloginphotoclick");
		}
		else if(abTest.equals("b"))
//			unloginphotoclicknoreg	旧流程，点击发送图片
			send("unloginphotoclicknoreg");
	}

//	unloginregclick	新流程，点击注册
	public void unLoginRegClick() {
		send("unloginregclick");
	}
	
	
//	以下是敏感页面统计
//	fbloginclick otherlogin	Facebook登录页面点击其它方式登录
	public void fbLoginClickOtherLogin(){
		sendFlagLog("fbloginclick", "otherlogin");
	}
	
//	fbloginclick checkcode	Facebook登录页面点击获取验证码
	public void fbLoginClick(){
		// Sends exactly the same event and flag as fbLoginClickCheckCode.
		sendFlagLog("fbloginclick", "checkcode");
	}
	
//	WebLogin	用户通过WEB端注册
	public void webLogin(){
		send("WebLogin");
	}
	
//	WebLoginSuccess	用户通过WEB登录
	public void webLoginSuccess(){
		send("WebLoginSuccess");
	}
	
//	ExploreWorldClicked	点击开始聊天
	public void exploreWorldClicked(){
		send("ExploreWorldClicked");
	}
	
//	fbreged otherlogin	Facebook注册兼登录注册以后首次登录
	public void fbRegedOtherLogin(){
		sendFlagLog("fbreged", "otherlogin");
	}
	
//	fbloginclick checkcode	Facebook登录页面点击获取验证码
	public void fbLoginClickCheckCode(){
		sendFlagLog("fbloginclick", "checkcode");
	}
	
//	fbreged checkcode	Facebook注册兼登录页面验证成功
	public void fbRegedCheckCode(){
		sendFlagLog("fbreged", "checkcode");
	}
	
//	pwdnext	验证码页面自动填写成功，点击下一步
	public void setNameAndPsw(){
		send("pwdnext");
	}
	
//	normalreged	正常注册用户
	public void mobileRegOk(){
		send("normalreged");
	}
	
//	登录注册分流log
//	facebook打开页面
	public void firstLoginWithFaceBook(){
		send("firstLoginWithFaceBook");
	}
//	电话号码填写页面
	public void firstLoginWithNormal(){
		send("firstLoginWithNormal");
	}
	
//	泡泡表情log
//	从我页面打开小表情列表
	public void openStickerFromMe(){
		send("sticker_from_me");
	}
//  从证件照页面大表情
	public void bubbleListFromMe(){
		send("bubble_list");
	}
	
//	从聊天页面打开小表情列表
	public void openStickerFromChat(){
		send("sticker_from_chat");
	}
	
//	open feed
	// The call-out screen opened, the offer wall tapped, and the games advert shown, opened in
	// the app or in the store.
	public void openCallout(){
		send("OpenCallout");
	}

	public void clickTapjoy(){
		send("ClickTapjoy");
	}

	public void gamesAdvertisementShow(){
		send("GamesAdShow");
	}

	public void gamesAdvertisementClickOpenApp(){
		send("GamesAdOpenApp");
	}

	public void gamesAdvertisementClickOpenSotre(){
		send("GamesAdOpenStore");
	}

	 public void openFeed(){
		 send("ClickFriendsSpace");
	 }

	//搜索人数统计
	public void searchUser(String fl){
		sendFlagLog("SearchUser", fl);
	}
	
	//         RegRecommended            推荐手机注册成功
	//         fl login     需要登录     
	//         fl reg       需要注册
	//         fl logreg    参加通讯录安全登陆并且推荐注册
	//         fl no        以上情况下点了不使用通讯录
	public void regRecommended(String fl){
		sendFlagLog("RegRecommended", fl);
	}

	//send sms  success  after sharing 	
	//	invite_sms_<code>	通讯录邀请流程，发出短信
	public void sendSMSStatis(int code, int count) {
		NetworkEngine.ParamMap paramUrl = new NetworkEngine.ParamMap();
		paramUrl.put("count", count);
		// The code becomes part of the event type: code 3 sends type "invite_sms_3", with count as
		// a separate parameter.
		send("invite_sms_"+code, paramUrl);
	}
	
	private void send(String aType){
		sendFlagLog(aType, null);
	}
	
	private void sendFlagLog(String aType,String aFlag){
		NetworkEngine.ParamMap paramUrl = new NetworkEngine.ParamMap();
		// With a null flag, only "type" goes in the query.
		if(aFlag!=null){
			paramUrl.put("flag", aFlag);
		}
		send(aType, paramUrl);
	}
	
	
	private void send(String aType, NetworkEngine.ParamMap aParamUrl){
		if(aParamUrl==null){
			aParamUrl = new NetworkEngine.ParamMap();
		}
		if(aType!=null){
			// "type" is put last, so it replaces any "type" the caller already put in the map.
			aParamUrl.put("type", aType);
		}
		final NetworkEngine.ParamMap taskUrlParam = aParamUrl;
		// The request runs off the calling thread, and send returns before it finishes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Http.HttpBuilder hb = new Http.HttpBuilder(AVC.getApiHost()+"/images/transparent.gif");
					hb.queryStringWithDefault(taskUrlParam).get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
}
