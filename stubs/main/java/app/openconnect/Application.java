// Stand-in for the VPN engine's Application (the engine is not served by any registry reached here):
// holds the server names and addresses that the screen loads and picks from.
package app.openconnect;

import java.util.ArrayList;
import java.util.List;

public class Application extends android.app.Application {
    public ArrayList<String> items = new ArrayList<>();
    public List<String> idserverList = new ArrayList<>();
}
