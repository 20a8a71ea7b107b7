/*
 * Holds five request settings as strings. They are set once through private setters in the
 * constructor and read back through getters, so an instance cannot change after it is built.
 */
package unnamed;

public class ApiRequestParams {
	private String endpoint, apiKey, deviceId, appVersion, locale;

	/**
	 * Arguments come in the order endpoint, deviceId, apiKey, which is not the field order, so
	 * callers must pass deviceId second.
	 */
	public ApiRequestParams(String endpoint, String deviceId,
			String apiKey, String appVersion, String locale) {
		setEndpoint(endpoint);
		setDeviceId(deviceId);
		setApiKey(apiKey);
		setAppVersion(appVersion);
		setLocale(locale);
	}

	private void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	private void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	private void setLocale(String locale) {
		this.locale = locale;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getLocale() {
		return locale;
	}
}
