package com.welrira.truempg;

/**
 * The Transmissions screen: the body styles screen on tblTransmission.
 */
class Transmission extends BodyStyle
{
    Transmission()
    {
        super("tblTransmission", "Transmission", "tblTestSession", "TransmissionID", "test session(s)");
    }
}
