/*
 * Lets the user choose a time of day and schedule an alarm that opens MainActivity with the track
 * data given to newInstance. onCreate reads the arguments, prepares a Calendar with seconds zeroed
 * and builds one PendingIntent. initView restores the saved time and repeat flag from
 * PreferenceUtils and wires the close, repeat and cancel controls. initData wires the time picker
 * and the set button. Setting or cancelling writes state back to preferences and recolors the time
 * label: white while a time is saved, gray otherwise.
 */
package com.music.streaming.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import com.music.streaming.BaseFragment
import com.music.streaming.MainActivity
import com.music.streaming.R
import com.music.streaming.extentions.toast
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AlarmSettingFragment : BaseFragment() {

    private lateinit var alarmManager: AlarmManager
    /**
     * Built once in onCreate and used both to schedule and to cancel, so cancel targets the alarm
     * set from this screen.
     */
    private lateinit var pendingIntent: PendingIntent

    private var isRepeatAlarm = false
    /**
     * Starts at the current moment; the picker changes only hour and minute, and setting a time
     * that has already passed today moves it to the next day.
     */
    private lateinit var calendar: Calendar
    private var nameMusic: String = ""
    private var data: String = ""
    private lateinit var preferenceUtils: PreferenceUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Keys must match those written in newInstance.
            nameMusic = args.getString(Constants.KEY_NAME) ?: ""
            data = args.getString(Constants.KEY_DATA)
        }

        calendar = Calendar.getInstance()
        // Seconds are zeroed so the alarm time falls on the start of the chosen minute.
        calendar.set(Calendar.SECOND, 0)

        // activity is the host assigned in BaseFragment.onAttach, which runs before onCreate.
        preferenceUtils = PreferenceUtils.getInstance(activity)

        alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra(Constants.KEY_DATA, data)
        // Updating the current extras makes an alarm set for another channel open that channel.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun initView(view: View) {
        getView()!!.findViewById<ImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                goBack()
            }
        })

        getView()!!.findViewById<TextView>(R.id.tvNameMusic).setText(nameMusic)

        getView()!!.findViewById<CheckBox>(R.id.btnRepeatAlarm).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                isRepeatAlarm = isChecked
            }
        })

        // Must come before changeStateAlarm below so the label color follows the saved time rather
        // than the default.
        val timeSchedulePref = restoreStateShared()

        getView()!!.findViewById<Button>(R.id.btnCancelAlarm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                alarmManager.cancel(pendingIntent)
                activity.toast(getString(R.string.alarm_canceled))

                // Unchecking also fires the checked listener, which resets isRepeatAlarm to false.
                getView()!!.findViewById<CheckBox>(R.id.btnRepeatAlarm).isChecked = false
                // Passing null turns the time label gray.
                changeStateAlarm(null)
                saveStateShared(null, false)
            }
        })

        changeStateAlarm(timeSchedulePref)
    }

    override fun initData() {
        getView()!!.findViewById<TextView>(R.id.btnTimeSchedule).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The picker opens at the calendar's time: the current time at first, then the
                // last picked value.
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)

                val timePickerDialog = TimePickerDialog(
                        activity,
                        object : TimePickerDialog.OnTimeSetListener {
                            override fun onTimeSet(picker: TimePicker, hourOfDay: Int, minute: Int) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                                calendar.set(Calendar.MINUTE, minute)
                                // Only the label text changes here; its color stays until the
                                // alarm is set.
                                getView()!!.findViewById<TextView>(R.id.btnTimeSchedule).setText(convertToTime())
                            }
                        },
                        hour,
                        minute,
                        true)
                timePickerDialog.setTitle(getString(R.string.select_time))
                timePickerDialog.show()
            }
        })

        getView()!!.findViewById<Button>(R.id.btnSetAlarm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!calendar.after(Calendar.getInstance())) calendar.add(Calendar.DATE, 1)
                if (isRepeatAlarm) {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
                }
                activity.toast(getString(R.string.alarm_success))
                // Stores the formatted time, e.g. "07:05", and the repeat flag so the screen can
                // restore them next time.
                saveStateShared(convertToTime(), isRepeatAlarm)
                changeStateAlarm(convertToTime())
                goBack()
            }
        })
    }

    private fun saveStateShared(timeAlarm: String?, stateRepeat: Boolean) {
        // Null clears the stored time, so restoreStateShared falls back to the calendar's time.
        preferenceUtils.timeAlarmPref = timeAlarm
        preferenceUtils.isRepeatPref = stateRepeat
    }

    private fun restoreStateShared(): String? {
        val timePrefer = preferenceUtils.timeAlarmPref
        val repeatPref = preferenceUtils.isRepeatPref
        // With nothing saved, the label shows the calendar's time, which is the current time when
        // the screen opens.
        getView()!!.findViewById<TextView>(R.id.btnTimeSchedule).setText(if (timePrefer != null) timePrefer else convertToTime())
        getView()!!.findViewById<CheckBox>(R.id.btnRepeatAlarm).isChecked = repeatPref

        // Returns the raw preference so the caller can tell a saved time from the default.
        return timePrefer
    }

    internal fun convertToTime(): String {
        // 24-hour, zero-padded format: 9:05 PM gives "21:05".
        val timeSimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        return timeSimpleDateFormat.format(calendar.time)
    }

    private fun changeStateAlarm(timeSchedule: String?) {
        // An empty string is treated like null, giving the gray color.
        if (timeSchedule != null && timeSchedule.length != 0) {
            getView()!!.findViewById<TextView>(R.id.btnTimeSchedule).setTextColor(ContextCompat.getColor(activity, R.color.white))
        } else {
            getView()!!.findViewById<TextView>(R.id.btnTimeSchedule).setTextColor(ContextCompat.getColor(activity, R.color.gray))
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_alarm_setting
    }

    companion object {
        /**
         * nameMusic may be null, while data is always passed through as the extra for
         * MainActivity.
         */
        fun newInstance(nameMusic: String?, data: String): AlarmSettingFragment {
            val alarmSettingFragment = AlarmSettingFragment()
            val bundle = Bundle()
            bundle.putString(Constants.KEY_NAME, nameMusic)
            bundle.putString(Constants.KEY_DATA, data)
            alarmSettingFragment.arguments = bundle
            return alarmSettingFragment
        }
    }
}
