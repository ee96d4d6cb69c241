/*
 * Passes the campaign-listener callbacks to managed code through the Mono runtime. Each public
 * callback forwards its campaign info to a native method, and the static block registers those
 * methods with the runtime when the class loads. Building an instance of exactly this class also
 * activates its managed counterpart.
 */
package mono.abbi.io.abbisdk;

public class ABBI_WMCampaignInfoListenerImplementor
	implements
		mono.android.IGCUserPeer,
		abbi.io.abbisdk.ABBI.WMCampaignInfoListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives the native method name, its JNI signature, the managed
		// handler getter and the invoker type, separated by colons.
		__md_methods = 
			"n_onCampaignDismissed:(Labbi/io/abbisdk/info/WMCampaignInfo;)V:GetOnCampaignDismissed_Labbi_io_abbisdk_info_WMCampaignInfo_Handler:Abbi.IO.Abbisdk.ABBI/IWMCampaignInfoListenerInvoker, WalkMeXamarinAndroidBinding\n" +
			"n_onCampaignPresented:(Labbi/io/abbisdk/info/WMCampaignInfo;)V:GetOnCampaignPresented_Labbi_io_abbisdk_info_WMCampaignInfo_Handler:Abbi.IO.Abbisdk.ABBI/IWMCampaignInfoListenerInvoker, WalkMeXamarinAndroidBinding\n" +
			"";
		mono.android.Runtime.register ("Abbi.IO.Abbisdk.ABBI+IWMCampaignInfoListenerImplementor, WalkMeXamarinAndroidBinding", ABBI_WMCampaignInfoListenerImplementor.class, __md_methods);
	}
	
	public ABBI_WMCampaignInfoListenerImplementor ()
	{
		super ();
		// Only instances whose runtime class is exactly this one are activated here. Subclass
		// instances skip this call.
		if (getClass () == ABBI_WMCampaignInfoListenerImplementor.class)
			mono.android.TypeManager.Activate ("Abbi.IO.Abbisdk.ABBI+IWMCampaignInfoListenerImplementor, WalkMeXamarinAndroidBinding", "", this, new java.lang.Object[] {  });
	}
	
	public void onCampaignDismissed (abbi.io.abbisdk.info.WMCampaignInfo p0)
	{
		n_onCampaignDismissed (p0);
	}
	
	private native void n_onCampaignDismissed (abbi.io.abbisdk.info.WMCampaignInfo p0);
	
	public void onCampaignPresented (abbi.io.abbisdk.info.WMCampaignInfo p0)
	{
		n_onCampaignPresented (p0);
	}
	
	private native void n_onCampaignPresented (abbi.io.abbisdk.info.WMCampaignInfo p0);
	
	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add. Duplicates are kept, and each entry holds a strong
	 * reference to its object.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Does nothing if no reference was ever added. Otherwise it empties the list but keeps it for
	 * later adds.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
}
