/*
 * Holds one mutable integer identifier for the anim category.
 */
package res;

public abstract class AnimIds {
  public static int anim_7f01001f = 2130771999;
}
