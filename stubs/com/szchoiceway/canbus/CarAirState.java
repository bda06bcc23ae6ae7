// Stand-in for the head unit's own CAN-bus climate class, which ships with the unit's firmware.
// Only the fields that CarCommands.toWire reads, with the same names and types.
package com.szchoiceway.canbus;

import java.io.Serializable;

/** Состояние климата по CAN-шине; приходит в широковещании головы. */
public class CarAirState implements Serializable {
    public boolean bAcOn;
    public boolean bAirOn;
    public boolean bDualOn;
    public boolean bECOOn;
    public boolean bMaxFrontOn;
    public boolean bSmallAutoOn;
    public boolean bFunDirectLevel;
    public boolean bFunDirectFoot;
    public boolean bFunDirectHead;
    public int byFunStrength;
    public boolean bDualHide;
    public boolean bMaxFrontOnHide;
    public int byMaxFunStrengthStall;
    public boolean bOutCircleOn;
    public boolean bRearOn;
    public String m_byLeftTemp;
    public String m_byRighTemp;
    public int m_OutSideTemp;
}
