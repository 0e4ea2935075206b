/**
 * Callback that ButtonListener invokes with the integer id it was built with.
 */
interface ButtonAction
{
  public void ButtonAction(int id);
}
