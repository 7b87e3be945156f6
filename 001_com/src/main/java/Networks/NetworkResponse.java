/*
 * Mutable holder for one network result: timeout flags, two ints, message and payload.
 */
package Networks;

public class NetworkResponse {
	public boolean isNetworkTimeout = false;
	public boolean isAllowTimeoutPopup = true;
	public int prevInstanceId;
	public int arg1;
	public int arg2;
	public String msg;
	public Object object;

	NetworkResponse() {
	}
}
