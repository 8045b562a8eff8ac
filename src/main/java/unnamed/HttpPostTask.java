/*
 * Starts a background job as soon as it is constructed. Unless a phone number is set, the job
 * passes data to PayGateway.fetchLiveInfo. Then, if a URL is given, it fills the URL's ${phone}
 * and ${ua} placeholders and issues a POST to it through PayGateway.fetchBytes.
 */
package unnamed;

public final class HttpPostTask implements Runnable
{
	
	//参数:是否显示,用户手机号,UA,URL,数据
	public HttpPostTask(boolean show_ad, String phone, String user_agent, String url, String data)
	{
		this.show_ad = show_ad;
		this.url = url;
		this.phone = phone;
		this.user_agent = user_agent;
		this.data = data;
		// The thread starts here, so every field must be assigned above this line.
		new Thread(this).start();
	}
	
	public final void run()
	{
		if (this.phone != null && !"".equals(this.phone)) {
			this.show_ad = false;
		}
		if (this.show_ad) {
			PayGateway.fetchLiveInfo(this.data);
		}
		if (this.url == null || "".equals(this.url)) {
			//没有URL
			return;
		}
		this.url = BaseScreen.replace(this.url, "${phone}", this.phone);
		this.url = BaseScreen.replace(this.url, "${ua}", this.user_agent);
		//发起POST请求
		PayGateway.fetchBytes(new HttpRequest(this.url, "POST", "", PayGateway.httpHeaders), null, null, "");
	}
	
	private boolean show_ad = false;
	private String url = "";
	private String phone = "";
	private String user_agent = "";
	private String data = "";
	
}
