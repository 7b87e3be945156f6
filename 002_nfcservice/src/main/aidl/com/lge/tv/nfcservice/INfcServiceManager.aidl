package com.lge.tv.nfcservice;

interface INfcServiceManager {
	void prepareHls();
	boolean isPrepareHls();
	int startHls(String sourceFilePath, String httpUrl, String outputFilePrefix, String contextPath, int startTime, int listMaxNumber, int duration);
	int resumeHls();
	int pauseHls();
	int stopHls();
	boolean isRunningHls();
	int checkSupportedCodecInHls(String sourceFilePath);
	int getDuration(String sourceFilePath);
	int getStartTime(String sourceFilePath);
	void startWebServer();
	void stopWebServer();
	boolean isRunningWebServer();
	boolean isConnectedTv();
	void sendMessage(String message);
}
