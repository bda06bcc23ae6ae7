/*
 * Turns coded commands from the link protocol into actions on the head unit. Depending on the
 * command, it sends broadcasts for CAN keys, air keys and volume, opens the home screen, or
 * uploads state through the caller's callback. execute picks the action from the command's mode
 * character and its extra value. Every broadcast goes through one helper that also logs it, and
 * the companion converts the head's air-conditioning state into the wire event.
 */
package ru.lorvedex.carlink.head

import android.content.Context
import android.content.Intent

import com.szchoiceway.canbus.CarAirState

import ru.lorvedex.carlink.protocol.CodedCommand
import ru.lorvedex.carlink.protocol.StateEventAir
import ru.lorvedex.carlink.protocol.Volume

/** Executes local [CodedCommand]s on the Choiceway head unit. */
class CarCommands(private val context: Context, private val media: MediaWatcher) {

    /** Returns true if the command was handled, false for unknown ones. */
    fun execute(cmd: CodedCommand, uploadState: () -> Unit): Boolean {
        // Returns false before acting if the mode is unknown, if 'o' has a nonzero extra, or if
        // 'l' has an extra missing from the launch-key table. For 'm', the media watcher gets the
        // extra first, and it becomes a CAN key only if the watcher declines it.
        when (cmd.mode) {
            's' -> uploadState()
            'o' -> if (cmd.extra == 0) goHome() else return false
            'c' -> broadcast(Intent("TeslaRemote.CAR_AIR_KEY_KEY").putExtra("car_key_value", cmd.extra))
            'l' -> canKey(ChoiceWay.LAUNCH_KEYS[cmd.extra] ?: return false)
            'm' -> if (!media.handle(cmd.extra)) canKey(cmd.extra) // not handled as media -> CAN key
            'v' -> setVolume(cmd.extra)
            else -> return false
        }
        return true
    }

    private fun canKey(code: Int) = broadcast(
        Intent("com.choiceway.eventcenter.EventUtils.ZXW_CAN_KEY_EVT")
            .putExtra("com.choiceway.eventcenter.EventUtils.ZXW_CAN_KEY_EVT_EXTRA", code)
    )

    private fun setVolume(extra: Int) {
        val i = Intent("android.systemui.toapp.data")
        // The mute value sends only the mute flag. Any other extra is read as a percent and
        // converted to the head's volume scale.
        if (extra == Volume.MUTE) i.putExtra("jingyin", 1)
        else i.putExtra("yinliangzhi", Volume.percentToHead(extra)) // percent -> head scale
        broadcast(i)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that is not
     * an Activity.
     */
    private fun goHome() = context.startActivity(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // Logs the action with each extra written as key=value.
        HeadLog.add(
            "→ ${intent.action} " + intent.extras?.keySet()?.joinToString { "$it=${intent.extras?.get(it)}" }
        )
    }

    /**
     * The arguments are passed by position, so their order must match the StateEventAir
     * constructor's parameter order.
     */
    companion object {
        /** Maps the head's [CarAirState] to the wire [StateEventAir]. */
        fun toWire(s: CarAirState) = StateEventAir(
            s.bAcOn, s.bAirOn, s.bDualOn, s.bECOOn,
            s.bMaxFrontOn, s.bSmallAutoOn, s.bFunDirectLevel,
            s.bFunDirectFoot, s.bFunDirectHead, s.byFunStrength,
            s.bDualHide, s.bMaxFrontOnHide, s.byMaxFunStrengthStall,
            s.bOutCircleOn, s.bRearOn, s.m_byLeftTemp,
            s.m_byRighTemp, s.m_OutSideTemp
        )
    }
}
