import java.io.IOException;

/**
 * The licence check. With authon "Y" each poll asks url + authHtml once; the answer's body is
 * the status: 1 go on, 2 go on after a notice, 0 refused. Any other authon needs no check.
 */
public final class AuthClient
{

	/**
	 * -3 pending, -2 unreadable answer, -1 no connection, 0 refused, 1 or 2 licensed.
	 */
	public int status;

	private final String address;

	private final int maxTries;

	private final long deadline;

	private int tries;

	public AuthClient(String authon, String url, String authHtml, String cmax, String tmax)
	{
		address = url + authHtml;
		maxTries = Integer.parseInt(cmax);
		deadline = System.currentTimeMillis() + Integer.parseInt(tmax) * 1000L;
		// Any authon but "Y" starts at 1, licensed, so poll is never needed for it.
		status = "Y".equals(authon) ? -3 : 1;
	}

	/**
	 * One try. A failed connection is tried again, a second later, until cmax tries or tmax
	 * seconds have passed.
	 */
	public void poll()
	{
		try
		{
			tries++;
			String answer = PlatformBridge.get(address, new int[1]);
			// Only a body of exactly "0", "1" or "2" is taken; anything else, including the null
			// that get returns for a non-OK answer, becomes -2.
			status = "0".equals(answer) || "1".equals(answer) || "2".equals(answer) ? Integer.parseInt(answer) : -2;
		}
		catch (IOException e)
		{
			// Until the limit is hit, status stays -3, so the caller keeps polling.
			if (tries >= maxTries || System.currentTimeMillis() >= deadline)
			{
				status = -1;
				return;
			}
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException ignore)
			{
			}
		}
	}
}
