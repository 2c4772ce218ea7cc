package app.core.runtime.base;

/**
* Told how a download goes.
**/
public interface DownloadListener
{
	// The percent loaded, when the length is known.
	public void setProgress(int percent);

	// The download ended with this HTTP code.
	public void finishLoading(int resultCode);
}
