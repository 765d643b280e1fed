/*
 * Gathers drawable identifiers in one abstract holder class; all but one field are literal values.
 */
package res;

import com.lorvolin.unpackdata.AppResources;

/**
 * Non-final drawable IDs.
 */
public abstract class DrawableIds {
  public static int drawable_7f070042 = 2131165250;
  public static int drawable_7f07005f = 2131165279;
  public static int drawable_7f070088 = 2131165320;
  public static int drawable_7f070089 = 2131165321;
  public static int drawable_7f07008a = 2131165322;
  public static int drawable_7f07008b = 2131165323;
  public static int drawable_7f07008c = 2131165324;
  public static int drawable_7f07008d = 2131165325;
  /**
   * Copied from AppResources when this class is initialised; reassigning that field later does not
   * change this one.
   */
  public static int ic_launcher_foreground = AppResources.drawable.ic_launcher_foreground;
  public static int drawable_7f0700b2 = 2131165362;
  public static int drawable_7f0700d8 = 2131165400;
}
