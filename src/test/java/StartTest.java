import framework.engine.core.ads.AdBase;

import org.junit.Test;

public class StartTest
{
	@Test
	public void softKeysWalkTheViews() throws Exception
	{
		Phone.start();
		Phone.toMainView();
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(2);
		Phone.key(AdBase.RIGHT_SOFT);
		Phone.view(3);
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(2);
		// Back to the main view: the ad comes first.
		Phone.key(AdBase.LEFT_SOFT);
		Phone.view(1);
	}
}
