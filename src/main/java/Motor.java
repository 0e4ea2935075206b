/**
 * Per-motor state: id, target end point, current position, and stuck and working flags.
 */
class Motor {
	public int Id;
	public int EndPoint;
	public int Position;
	public int MaxCapability;
	public boolean Stuck;
	public boolean Working;
}
