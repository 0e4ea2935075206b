/**
 * Minimum, maximum and preferred width and height for one named window area.
 */
class Panel {
	public String Id; 
	public int minHeight;
	public int minWidth;
	public int maxHeight;
	public int maxWidth;
	public int prefHeight;
	public int prefWidth;
}
