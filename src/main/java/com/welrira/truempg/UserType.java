package com.welrira.truempg;

/**
 * The User Types screen: the body styles screen on tblUserType, whose rows the users of
 * tblUser refer to.
 */
class UserType extends BodyStyle
{
    UserType()
    {
        // Users point at a user type through their UserType column.
        super("tblUserType", "User Type", "tblUser", "UserType", "user(s)");
    }
}
