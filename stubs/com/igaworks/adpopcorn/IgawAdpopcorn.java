// Stand-in for the IGAWorks Adpopcorn offer wall (com.igaworks.adpopcorn.IgawAdpopcorn): there are
// no offers, so the wall opens nothing.
package com.igaworks.adpopcorn;

import android.content.Context;

public class IgawAdpopcorn {
    public static void openOfferWall(Context context) {
    }
}
