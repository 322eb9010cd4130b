/*
 * Starts in-app payments for the script. A "charge" request through handleWithArgs picks Alipay or
 * WeChat Pay by its "method" field, asks the server to create the charge, then hands the server's
 * reply to the matching SDK. The result goes back to the script through NativeCalls.acallback
 * under the request id. Each method keeps its pending id in a field, which allows one charge in
 * flight per method.
 */
package com.seltatro.ruulaisj.bridge;

import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.seltatro.common.Callback;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public class PayBridge implements NativeCalls.CallHandler
{

	/**
	 * Sent as "version" with every charge-create request.
	 */
	private final String version = "002";
	/**
	 * Request id of the Alipay charge in progress, or null when none; it is set before the server
	 * call.
	 */
	private String alipayCallbackId;
	private String wechatCallbackId;

	// --------------   单例  -------------

	public static PayBridge getInstance()
	{
		// Holder idiom: the shared instance is built the first time SingletonHolder is touched.
		return SingletonHolder.instance;
	}

	static class SingletonHolder
	{
		static PayBridge instance = new PayBridge();
	}

	public PayBridge()
	{
	}

	@Override
	public String handle(String cmd, String args)
	{
		return null;
	}

	@Override
	public String handleWithArgs(String cmd, String id, String args)
	{
		if ("charge".equals(cmd))
		{
			try
			{
				JSONObject obj = new JSONObject(args);
				// A method other than the two below gets no reply at all.
				String method = obj.optString("method");
				if ("alipay".equals(method))
				{
					// Handle alipay pay task.
					startAlipay(id, obj);
				}
				else if ("wechat".equals(method))
				{
					// Handle wechat pay task.
					startWechat(id, obj);
				}
			}
			catch (Exception e)
			{
				// Bad JSON is only logged, and the script's request id receives no callback.
				Logger.error("pay failed", e);
			}
		}
		return null;
	}

	@Override
	public void onResume()
	{

	}

	private void startAlipay(final String id, JSONObject data)
	{
		// A second Alipay charge while one is pending is refused at once with an error, and the
		// first is left untouched.
		if (alipayCallbackId != null)
		{
			NativeCalls.acallback(id, null, "有遗留订单正在处理中");
			return;
		}

		Map<String, String> payAttrs = new HashMap<>();
		payAttrs.put("version", version);
		payAttrs.put("method", data.optString("method"));
		payAttrs.put("charge_id", data.optString("charge_id"));
		payAttrs.put("extra", data.optString("extra"));
		// Stored before posting, so a repeat call during the server round trip is already refused.
		this.alipayCallbackId = id;

		RuulaiSjApi.postRequest("ruulaipt/charge/create", payAttrs, new Callback<JSONObject>()
		{
			@Override
			public void onResult(JSONObject result, Exception e)
			{
				// callback from server
				if (e == null && result != null)
				{
					if ("done".equals(result.optString("result")))
					{
						final String aliurl = result.optString("aliurl");
						Runnable task = new Runnable()
						{
							@Override
							public void run()
							{
								// call alipay SDK
								PayTask alipay = new PayTask((AppActivity) AppActivity.getContext());
								// Runs on the new thread started below, and its raw string is
								// parsed by AlipayResult.
								String strRet = alipay.pay(aliurl, true);
								AlipayResult alipayResult = new AlipayResult(strRet);

								// parse result
								try
								{
									JSONObject obj = new JSONObject();
									obj.put("method", "alipay");
									obj.put("result", alipayResult.toJson());
									NativeCalls.acallback(alipayCallbackId, obj.toString(), null);
								}
								catch (Exception e)
								{
									NativeCalls.acallback(alipayCallbackId, null, "parse result failed");
								}
								finally
								{
									// Cleared whatever the parse outcome, which frees the slot for
									// the next Alipay charge.
									alipayCallbackId = null;
								}
							}
						};

						// start task
						new Thread(task).start();
					}
					else
					{
						// The server answered without "done", so its "error" text is the
						// rejection.
						NativeCalls.acallback(id, null, result.optString("error"));
						alipayCallbackId = null;
					}
				}
				else
				{
					// error msg
					NativeCalls.acallback(id, null, e.getLocalizedMessage());
					alipayCallbackId = null;
				}
			}
		});
	}

	private void startWechat(final String id, JSONObject data)
	{
		if (wechatCallbackId != null)
		{
			NativeCalls.acallback(id, null, "有遗留订单正在处理中");
			return;
		}

		Map<String, String> payAttrs = new HashMap<>();
		payAttrs.put("version", version);
		payAttrs.put("method", data.optString("method"));
		payAttrs.put("charge_id", data.optString("charge_id"));
		payAttrs.put("extra", data.optString("extra"));
		this.wechatCallbackId = id;

		RuulaiSjApi.postRequest("ruulaipt/charge/create", payAttrs, new Callback<JSONObject>()
		{
			@Override
			public void onResult(JSONObject result, Exception e)
			{
				if (e == null && result != null)
				{
					if ("done".equals(result.optString("result")))
					{
						final JSONObject wechat = result.optJSONObject("wechat");
						Logger.log("jsbpay", "jsbpay - " + wechat);
						((AppActivity)AppActivity.getContext()).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								PayReq request = new PayReq();
								request.appId = "YOUR_WECHAT_APP_ID";
								request.partnerId = wechat.optString("partnerid");
								request.prepayId = wechat.optString("prepayid");
								request.packageValue = wechat.optString("package");
								request.nonceStr = wechat.optString("noncestr");
								request.timeStamp = wechat.optString("timestamp");
								request.sign = wechat.optString("sign");

								// The reply to this request arrives through onWechatResult, which
								// answers the script and clears wechatCallbackId.
								AppActivity.getWXAPI().sendReq(request);
							}
						});
					}
					else
					{
						NativeCalls.acallback(id, null, result.optString("error"));
						wechatCallbackId = null;
					}
				}
				else
				{
					// error msg
					NativeCalls.acallback(id, null, e.getLocalizedMessage());
					wechatCallbackId = null;
				}
			}
		});
	}

	public void onWechatResult(boolean isSuccess, int errCode, String errStr)
	{
		if (isSuccess)
		{
			// Reports to the stored id, not to a request argument, so a result here closes
			// whatever WeChat charge is pending.
			NativeCalls.acallback(wechatCallbackId, "{'method':'wechat', 'result':'done'}");
		}
		else
		{
			NativeCalls.acallback(wechatCallbackId, null, String.format("支付结果：失败！retcode = %d, retstr = %s", errCode, errStr));
		}
		wechatCallbackId = null;
	}

	/**
	 * Parses the semicolon-separated "key={value}" string the Alipay SDK returns into three
	 * fields; keys that are not found stay null.
	 */
	class AlipayResult
	{
		private String resultStatus;
		private String result;
		private String memo;

		public AlipayResult(String rawResult)
		{
			if (!TextUtils.isEmpty(rawResult))
			{
				String[] resultParams = rawResult.split(";");
				for (String resultParam : resultParams)
				{
					if (resultParam.startsWith("resultStatus"))
					{
						resultStatus = extractValue(resultParam, "resultStatus");
					}
					if (resultParam.startsWith("result"))
					{
						result = extractValue(resultParam, "result");
					}
					if (resultParam.startsWith("memo"))
					{
						memo = extractValue(resultParam, "memo");
					}
				}
			}
		}

		@Override
		public String toString()
		{
			return "resultStatus={" + resultStatus + "};memo={" +
					memo + "};result={" + result + "}";
		}

		public JSONObject toJson() throws Exception
		{
			JSONObject output = new JSONObject();
			// Missing fields are null, which JSONObject.put treats as removing the key, so they
			// are left out of the output.
			output.put("resultStatus", getResultStatus());
			output.put("result", getResult());
			output.put("memo", getMemo());
			return output;
		}

		private String extractValue(String content, String key)
		{
			String prefix = key + "={";
			// Takes the text between the key's "={" and the last "}". For "memo={ok}" the prefix
			// "memo={" ends at index 6 and the last "}" is at 8, giving "ok".
			return content.substring(content.indexOf(prefix) + prefix.length(),
					content.lastIndexOf("}"));
		}

		/**
		 * @return the resultStatus
		 */
		public String getResultStatus()
		{
			return resultStatus;
		}

		/**
		 * @return the memo
		 */
		public String getMemo()
		{
			return memo;
		}

		/**
		 * @return the result
		 */
		public String getResult()
		{
			return result;
		}
	}
}
