package com.mivorio.dev335074.app379109;

/**
 * Receives stream info for one audio item. Only result codes -3 and -1 record the url in lastBadHtml;
 * other codes are ignored.
 */
final class Shoutcastradio_1588497780_58219ddb2b$15
	implements StreamInfoTask.DownloadCallback
{
	final Shoutcastradio_1588497780_58219ddb2b outer;
	final AudioItem item;
	
	Shoutcastradio_1588497780_58219ddb2b$15(
			Shoutcastradio_1588497780_58219ddb2b outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int result)
	{
		switch (result)
		{
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		}
	}
}
