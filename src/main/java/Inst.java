/**
 * Holds one configured instance's TCP port, serial port and revision strings.
 */
class Inst
{
	public String TcpPort;
	public String SerPort;
	public String Mannrev;
}
