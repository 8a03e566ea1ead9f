package seven.smoothjazz.music.sh;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network.
 */
public final class ConnectivityCheck
{
	private ConnectivityCheck()
	{
	}

	// Online means some interface other than loopback is up with an address beyond link-local.
	public static boolean isOnline()
	{
		try
		{
			for( NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()) )
			{
				if( network.isUp() && !network.isLoopback() )
				{
					for( InetAddress address : Collections.list(network.getInetAddresses()) )
					{
						if( !address.isLinkLocalAddress() )
						{
							return true;
						}
					}
				}
			}
		}
		catch( SocketException e )
		{
			// Interfaces that cannot be listed give no network.
		}

		return false;
	}
}
