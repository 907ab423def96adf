package com.welrira.truempg;

/**
 * The Tyre Makes screen: the body styles screen on tblTyreMake.
 */
class TyreMake extends BodyStyle
{
    TyreMake()
    {
        // Tyre models and test sessions both point at a make through TyreMakeID.
        super("tblTyreMake", "Tyre Make", "tblTyreModel", "TyreMakeID", "tyre model(s)",
              "tblTestSession", "TyreMakeID", "test session(s)");
    }
}
