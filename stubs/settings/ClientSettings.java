// Stand-in for the Play services client settings handed to each client builder.
package settings;

public class ClientSettings {
}
