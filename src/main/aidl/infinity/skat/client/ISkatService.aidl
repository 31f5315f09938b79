package infinity.skat.client;

import infinity.skat.client.ISkatCallback;

interface ISkatService {
	int getConnectionState();
	void loadRegions();
	void registerUiCallback(ISkatCallback uiCallback);
	void unregisterUiCallback(ISkatCallback uiCallback);
	void sendCommand(String msg);
	void loadMessageTemplates();
	void loadRates();
	void setOrderTime(int time);
	void onplaceOrder();
	void startOrder();
	void orderComplite(int summ);
	void loadOrderTimes();
	void loadRateRegions();
	void changePage(int pageNum);
	void dontAskGPSSettings();
	void checkGPS();
	void startTaxometr();
	void pauseTaxometr();
	int stopTaxometr();
	void standTaxometr();
	void changeRate(int rateid);
	List<String> getRates();
	int getCurrentPage();
	void clientNotOut();
	void orderReject();
	void getRegPosition();
	void getRgnState();
	void cfrmReservOrder();
	void rejectReservOrder();
	void reservOrderStart();
	void reservOrderOnPlace();
	void resOrderMessageShowed();
	void alert();
	void setAuthInfo(String login, String pass);
	void checkLogin();
	String getChat();
	void sendSMS(String to, String msg);
	int getOrderTimer();
	void orderSyncRequest();
}
