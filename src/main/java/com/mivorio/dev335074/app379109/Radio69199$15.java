/*
 * Stream info callback for one AudioItem: on success it passes the item and the info to
 * Radio69199.showStreamInfo; on an error with status -3 or -1 it stores the returned string in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev335074.app379109;

final class Radio69199$15 implements StreamInfoTask.DownloadCallback 
{
	Radio69199$15 (Radio69199 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived (ShoutcastInfo info)
	{
		Radio69199.showStreamInfo (owner, item, info);
	}//onShoutcastInfoFinished()

	@Override
	public final void onError (String s, int status)
	{
		if ((status == -3) || (status == -1))
		{
			owner.lastBadHtml = s;
		}
	}//onShoutcastInfoError()

	private final AudioItem item;
	private final Radio69199 owner;
				
}//anonymous class Radio69199$15
