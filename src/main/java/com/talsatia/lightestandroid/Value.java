/*
 * Keeps one process-wide copy of a connected device's memory and turns it into display text. The
 * memory has three regions: bit flags (addresses from 0x1000, held in Sbit), fixed-length text
 * (addresses 52 to 191, held in Schar) and 4-byte floats (addresses 192 to 2047, held in Sfloat).
 * readBluetoothGattCharacteristic decodes incoming frames into these arrays. The write helpers and
 * readBytes build frames of the same layout (marker byte, 11-bit address, length or bit nibble,
 * additive checksum) and post them through BluetoothDeviceService on Handler delays. getFloat,
 * getText, getLabel and getUnit format stored values using the Labelbit and Labelfloat tables and
 * the shared last_context, which must be set before any resource lookup; once motor_update turns
 * on, normal reads and writes stop.
 */
package com.talsatia.lightestandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every member is static, so the memory arrays, flags and last_context below are a single copy
 * read and changed by every caller in the process, including the delayed Handler callbacks the
 * write helpers post.
 */
public class Value {
    private static final String TAG ="Value" ;
    static public final boolean debug_without_connection=false;
    static public final boolean showDebug =false;
    public static protocol protocolType=protocol.UNKNOWN;
    public static boolean rec_state=false;
    /**
     * Once true, readBytes and every write helper except writeCommand return false without
     * sending, and incoming packets take the update branch of readBluetoothGattCharacteristic. The
     * receive path sets it when a packet starts with four 0xFF bytes; nothing in this class clears
     * it.
     */
    static public boolean motor_update =false;
    static public long last_err=0;
    static public int colorTextLight;
    static public int colorTextSuccess;
    static public int colorTextAlert;
    static public int colorText;
    static public int colorTextDark;
    static public int colorTransparent;
    /**
     * Context for every getString call in this class. getText, getFloat, getInt, getLabel and
     * getUnit replace it when a context argument is passed, and showMessage(msg, activity) sets it
     * to the application context. It starts null, so it must be set before formatting text or
     * constructing an EditModel.
     */
    static public Context last_context;
    static public int DisplayFirmwareRevision=0;
    static public int AppFirmwareRevision=0;
    static public int ManualRevision=0;
    static public Typeface type;
    static public float sizeText;
    static double latitude=0;
    static double longitude=0;
    static double elevation =0;
    public static boolean displayUpdateNotification =true;
    public static boolean appUpdateNotification=true;
    /**
     * Row models for edit and statistics lists; the first two element types read last_context
     * while being constructed.
     */
    static public ArrayList<EditModelSimple> EditModelSimpleArrayList = new ArrayList<>();
    static public ArrayList<EditModelAdvance> EditModelAdvanceArrayList = new ArrayList<>();
    static public ArrayList<EditModelStatistics> EditModelStatisticsArrayList= new ArrayList<>();
    /**
     * Unit codes kept in column 1 of Labelfloat. getUnit maps each code to a string resource.
     * getFloat converts only UNIT_KM, UNIT_KMH and UNIT_WHKM, and only when the unit_of_measure
     * bit is set. Both use these codes as switch cases, so they must stay distinct.
     */
    public static final int UNIT_NONE=0;
    public static final int UNIT_KM=1;
    public static final int UNIT_KMH=2;
    public static final int UNIT_WHKM=3;
    public static final int UNIT_RPM=4;
    public static final int UNIT_W=5;
    public static final int UNIT_NM=6;
    public static final int UNIT_A=7;
    public static final int UNIT_V=8;
    public static final int UNIT_HZ=9;
    public static final int UNIT_PERC=10;
    public static final int UNIT_MS=11;
    public static final int UNIT_MIN=12;
    public static final int UNIT_SEC=13;
    public static final int UNIT_MM=14;
    public static final int UNIT_DEGREE=15;
    public static final int UNIT_WH=16;


    /**
     * Flag memory with one entry per bit address, indexed by address minus bit_start; getBit and
     * setBit do this with & 0xfff. 416 is 52 bytes of 8 bits, and incoming byte writes to
     * addresses 0..51 land here, with byte n covering indices 8n..8n+7.
     */
    public static boolean[] Sbit = new boolean[416];
    /**
     * Packets-per-second estimate smoothed by updateBleSpeed; it is never allowed below 0.
     */
    public static float ble_speed=0;
    /**
     * exchanged_pack counts every call of readBluetoothGattCharacteristic, including null, text
     * and rejected packets. last_exchanged_pack and millis hold that count and the masked uptime
     * at the last rate update.
     */
    public static long exchanged_pack=0,last_exchanged_pack=0,millis=0;

    /**
     * Fixed float addresses, each the byte offset of a 4-byte slot in Sfloat, listed here by name
     * rather than by address. Row (address - 192) / 4 of Labelfloat labels each one; for example
     * adc_amp_u at 320 is row 32, right after the 32 error counters.
     */
    public final static int adc_amp_m=336;
    public final static int adc_amp_u=320;
    public final static int adc_amp_v=324;
    public final static int adc_axle_x=396;
    public final static int adc_axle_y=400;
    public final static int adc_axle_z=404;
    public final static int adc_brake=344;
    public final static int adc_brake_threshold=480;
    public final static int adc_brake_timeout=484;
    public final static int adc_hall_cos=332;
    public final static int adc_hall_sin=328;
    public final static int adc_pas_extra1=352;
    public final static int adc_pas_extra2=356;
    public final static int adc_temp_mosfet=364;
    public final static int adc_temp_motor1=368;
    public final static int adc_temp_motor2=372;
    public final static int adc_throttle=340;
    public final static int adc_torque_1=376;
    public final static int adc_torque_2=380;
    public final static int adc_tsn_base=464;
    public final static int adc_tsn_range=468;
    public final static int adc_voltage=360;
    public final static int adc_voltage_vcc=348;
    public final static int battery_series_range=564;
    /**
     * Hex and decimal constants here are the same kind of byte address: bench_i_d 0x19c is 412,
     * the slot after bench_i_q 0x198 (408).
     */
    public final static int bench_i_d=0x19c;
    public final static int bench_i_q=0x198;
    public final static int calibration_brake=608;
    public final static int calibration_current=0x1bc;
    public final static int calibration_current_u=0x1a0;
    public final static int calibration_current_v_m=0x1a4;
    public final static int calibration_current_w=0x1a8;
    public final static int calibration_pas_extra1=0x250;
    public final static int calibration_pas_extra2=0x254;
    public final static int calibration_temp_cpu=0x264;
    public final static int calibration_throttle=604;
    public final static int calibration_voltage=0x258;
    public final static int calibration_voltage_bat=0x268;
    public final static int calibration_voltage_ref=0x26c;
    public final static int calibration_voltage_vcc=0x24c;
    public final static int calibration_x=0x1f0;
    public final static int calibration_y=0x1f4;
    public final static int calibration_z=0x1f8;
    /**
     * Thirty-two counters at 0xc0..0x13c, that is 192..316, one 4-byte slot each. count_errors_00
     * is therefore float_start and Labelfloat row 0.
     */
    public final static int count_errors_00=0xc0;
    public final static int count_errors_01=0xc4;
    public final static int count_errors_02=0xc8;
    public final static int count_errors_03=0xcc;
    public final static int count_errors_04=0xd0;
    public final static int count_errors_05=0xd4;
    public final static int count_errors_06=0xd8;
    public final static int count_errors_07=0xdc;
    public final static int count_errors_08=0xe0;
    public final static int count_errors_09=0xe4;
    public final static int count_errors_10=0xe8;
    public final static int count_errors_11=0xec;
    public final static int count_errors_12=0xf0;
    public final static int count_errors_13=0xf4;
    public final static int count_errors_14=0xf8;
    public final static int count_errors_15=0xfc;
    public final static int count_errors_16=0x100;
    public final static int count_errors_17=0x104;
    public final static int count_errors_18=0x108;
    public final static int count_errors_19=0x10c;
    public final static int count_errors_20=0x110;
    public final static int count_errors_21=0x114;
    public final static int count_errors_22=0x118;
    public final static int count_errors_23=0x11c;
    public final static int count_errors_24=0x120;
    public final static int count_errors_25=0x124;
    public final static int count_errors_26=0x128;
    public final static int count_errors_27=0x12c;
    public final static int count_errors_28=0x130;
    public final static int count_errors_29=0x134;
    public final static int count_errors_30=0x138;
    public final static int count_errors_31=0x13c;
    public final static int current_firmware=0x248;
    public final static int current_offset_m=0x1c8;
    public final static int current_offset_u=0x1c0;
    public final static int current_offset_v=0x1c4;
    public final static int first_firmware=580;
    public final static int k_battery_ntc=544;
    public final static int k_mosfet_ntc=536;
    public final static int k_motor_ntc=540;
    public final static int max_battery_temp=0x200;
    public final static int max_mosfet_temp=0x208;
    public final static int max_motor_temp=0x210;
    public final static int min_battery_temp=0x204;
    public final static int min_mosfet_temp=0x20c;
    public final static int min_motor_temp=0x214;
    public final static int motor_gear_ratio=636;
    public final static int motor_id=0x240;
    public final static int motor_pole_pair=0x274;
    public final static int motor_rpm_per_volt=624;
    public final static int motor_torque_ratio=632;
    public final static int nominal_power=568;
    public final static int ntc_drv_serie_resistor=556;
    public final static int ntc_drv_voltage_source=560;
    public final static int ntc_mot_serie_resistor=548;
    public final static int ntc_mot_voltage_source=552;
    public final static int pedal_avg_size=488;
    public final static int real_current_u=428;
    public final static int real_current_v_m=432;
    public final static int real_current_w=436;
    public final static int smd_temp_incrementation_start=384;
    public final static int smd_temp_incrementation_end=388;
    public final static int smd_temp_incrementation_perc=392;
    public final static int stall_protection=440;
    public final static int threshold_motor_current=572;
    public final static int thr_adc_start=472;
    public final static int thr_adc_stop=476;
    public final static int user_data_filter_pole=492;
    public final static int xyz_accelerometer_timeout=508;
    /**
     * 0x1cc is 460, the slot between current_offset_m (456) and adc_tsn_base (464).
     */
    public final static int Rbat=0x1cc;
    public final static String bypass_key="000046100";




    /**
     * String resources indexed by bit number (address & 0xfff). getLabel reads entry k for the
     * flag at bit_start + k, so entry 33 must be current_lock and entry 415 PX11. Inserting or
     * removing an entry shifts the label of every later flag.
     */
    public static final int Labelbit[]={
            R.string.invalid_settings,
            R.string.twi_eeprom_error,
            R.string.twi_dac_error,
            R.string.adc_abnormal,
            R.string.bluetooth,
            R.string.bms_battery_error,
            R.string.torque_sensor,
            R.string.math_error,
            R.string.maintenance_info,
            R.string.high_voltage,
            R.string.low_voltage,
            R.string.motor_hall_error,
            R.string.motor_high_current,
            R.string.automatic_rear_shift_error,
            R.string.high_motor_temp,
            R.string.high_drive_temp,
            R.string.high_battery_temp,
            R.string.unreadable_motor_temp,
            R.string.unreadable_drive_temp,
            R.string.unreadable_battery_temp,
            R.string.unreadable_torque_sensor,
            R.string.unreadable_wheel_sensor,
            R.string.unreadable_throttle,
            R.string.unreadable_brakes,
            R.string.invalid_limiter,
            R.string.stall_error,
            R.string.uart_timeout ,
            R.string.uart_error ,
            R.string.asi_error  ,
            R.string.authentication_error,
            R.string.system_locked,
            R.string.system_unlocked,
            R.string.current_led,
            R.string.current_lock,
            R.string.current_race,
            R.string.current_brake,
            R.string.current_walk  ,
            R.string.current_pas ,
            R.string.current_tsn ,
            R.string.current_thr ,
            R.string.is_available_led  ,
            R.string.is_available_lock ,
            R.string.is_available_race ,
            R.string.is_available_brake  ,
            R.string.is_available_walk   ,
            R.string.is_available_pas  ,
            R.string.is_available_tsn  ,
            R.string.is_available_thr  ,
            R.string.tsn_1 ,
            R.string.tsn_2 ,
            R.string.tsn_1_polarity  ,
            R.string.tsn_2_polarity  ,
            R.string.tsn_amplify_human_power ,
            R.string.tsn_calibration ,
            R.string.tsn_sector_ramp ,
            R.string.pas_gain_from_preset  ,
            R.string.pas_1 ,
            R.string.pas_2 ,
            R.string.pas_absolute  ,
            R.string.pas_direction ,
            R.string.pas_from_motor,
            R.string.pas_external ,
            R.string.encoder_always_analog,
            R.string.encoder_auto_select,
            R.string.encoder_reverse_cos_sin,
            R.string.encoder_hall_check,
            R.string.encoder_hall_direction,
            R.string.encoder_hall_enable_direction,
            R.string.autolearning,
            R.string.encoder_module_correction,
            R.string.automatic_rear_shift,
            R.string.move_autolearning,
            R.string.thermal_phase_limit,
            R.string.thermal_pdiss_limit,
            R.string.threshold_by_currents ,
            R.string.threshold_by_bits,
            R.string.threshold_by_undervoltage,
            R.string.adc_abnormal_control,
            R.string.channel_enabled ,
            R.string.channel_feedback  ,
            R.string.write_to_flash  ,
            R.string.write_to_eeprom ,
            R.string.restore_flash ,
            R.string.restore_default ,
            R.string.system_restart  ,
            R.string.print_settings  ,
            R.string.print_report ,
            R.string.recording_data  ,
            R.string.calibration_reverse_currents  ,
            R.string.calibrated_check_currents ,
            R.string.current_continuous_offset,
            R.string.calibration_u ,
            R.string.calibration_v ,
            R.string.calibration_w ,
            R.string.current_u_polarity  ,
            R.string.current_v_polarity  ,
            R.string.current_w_polarity  ,
            R.string.current_u_calculated  ,
            R.string.current_v_calculated  ,
            R.string.current_w_calculated  ,
            R.string.disable_bench_release ,
            R.string.print_scope ,
            R.string.set_default_settings  ,
            R.string.restore_default_settings  ,
            R.string.user_slower_ratio ,
            R.string.user_faster_ratio ,
            R.string.motor_enabled ,
            R.string.motor_running ,
            R.string.mosfet_drive_polarity ,
            R.string.use_debug_dac ,
            R.string.write_advance ,
            R.string.write_enabled ,
            R.string.write_protected ,
            R.string.button_on_bus_selector,
            R.string.use_sensorless,
            R.string.phase_swap,
            R.string.speed_limitation,
            R.string.wait_motor_stop,
            R.string.oem_unlock,
            R.string.report_enabled,
            R.string.view_distance_tot,
            R.string.view_distance,
            R.string.view_time,
            R.string.view_time_tot,
            R.string.view_clock,
            R.string.view_pedal_speed,
            R.string.view_watt_hour_km,
            R.string.view_range,
            R.string.view_human_torque,
            R.string.view_motor_torque,
            R.string.view_efficiency,
            R.string.view_power_in,
            R.string.view_power_out,
            R.string.view_power_diss,
            R.string.view_human_power,
            R.string.view_voltage,
            R.string.view_battery_current,
            R.string.view_motor_speed,
            R.string.view_motor_current,
            R.string.view_thermal,
            R.string.statistics_distance_tot,
            R.string.statistics_distance,
            R.string.statistics_time,
            R.string.statistics_time_tot,
            R.string.statistics_wheel_speed,
            R.string.statistics_pedal_speed,
            R.string.statistics_watt_hour_km,
            R.string.statistics_range,
            R.string.statistics_human_torque,
            R.string.statistics_motor_torque,
            R.string.statistics_efficiency,
            R.string.statistics_power_in,
            R.string.statistics_power_out,
            R.string.statistics_power_diss,
            R.string.statistics_human_power,
            R.string.statistics_voltage,
            R.string.statistics_battery_current,
            R.string.statistics_motor_speed,
            R.string.statistics_motor_current,
            R.string.statistics_thermal,
            R.string.enable_distance_tot,
            R.string.enable_distance,
            R.string.enable_time,
            R.string.enable_time_tot,
            R.string.enable_clock,
            R.string.enable_wheel_speed,
            R.string.enable_pedal_speed,
            R.string.enable_watt_hour_km,
            R.string.enable_range,
            R.string.enable_human_torque,
            R.string.enable_motor_torque,
            R.string.enable_efficiency,
            R.string.enable_power_in,
            R.string.enable_power_out,
            R.string.enable_power_diss,
            R.string.enable_human_power,
            R.string.enable_voltage,
            R.string.enable_battery_current,
            R.string.enable_motor_speed,
            R.string.enable_motor_current,
            R.string.enable_thermal,
            R.string.enable_thermal_history,
            R.string.empty_0022_182,
            R.string.empty_0022_183,
            R.string.shift_gear_ratio_lightest,
            R.string.shift_gear_ratio_stronger,
            R.string.visual_orientation,
            R.string.unit_of_measure,
            R.string.send_fast_mode,
            R.string.send_full_mode,
            R.string.preset_zero_hide_range,
            R.string.battery_36volt_limits_250power,
            R.string.enable_crown,
            R.string.enable_wheel_diameter,
            R.string.enable_battery_series,
            R.string.enable_battery_wh,
            R.string.enable_display_edit,
            R.string.enable_ramps,
            R.string.enable_push_and_go,
            R.string.enable_curve,
            R.string.enable_preset_edit,
            R.string.enable_preset_number,
            R.string.enable_walk_edit,
            R.string.enable_wheel_speed_edit,
            R.string.enable_watt_hour_km_edit,
            R.string.enable_human_power_edit,
            R.string.enable_tsn_pid_amp_phase_edit,
            R.string.enable_motor_torque_edit,
            R.string.enable_power_in_edit,
            R.string.enable_power_out_edit,
            R.string.enable_power_diss_edit,
            R.string.enable_battery_current_edit,
            R.string.enable_voltage_edit,
            R.string.enable_motor_speed_edit,
            R.string.enable_motor_current_edit,
            R.string.enable_thr_speed_edit,
            R.string.enable_pas_speed_edit,
            R.string.enable_nation,
            R.string.enable_cardio,
            R.string.enable_tsn_calibration,
            R.string.enable_statistics,
            R.string.enable_rec_button,
            R.string.enable_six_views,
            R.string.enable_update,
            R.string.enable_boost,
            R.string.enable_app_style,
            R.string.enable_boost_type2,
            R.string.empty_0028_227,
            R.string.empty_0028_228,
            R.string.empty_0028_229,
            R.string.empty_0028_230,
            R.string.empty_0028_231,
            R.string.power_calc_with_3_sum,
            R.string.outpul_limit_only_top,
            R.string.outpul_limit_only_base,
            R.string.lock_debug_port,
            R.string.race_always_on,
            R.string.wheel_legal_timeout,
            R.string.external_pas_gnd_pin,
            R.string.external_pas_vcc_pin,
            R.string.use_one_ntc_sensor,
            R.string.dq_direct_control,
            R.string.reset_statistics,
            R.string.braking_bench_mode,
            R.string.deflux_auto_off_in_48volt,
            R.string.enable_hx711,
            R.string.uart2_porta_power_battery,
            R.string.uart3_porta_power_battery,
            R.string.uart1_swap_tx_rx,
            R.string.uart2_swap_tx_rx,
            R.string.uart3_swap_tx_rx,
            R.string.precise_range_calc,
            R.string.nonlinear_charge_curve,
            R.string.disable_motor_ntc_1,
            R.string.disable_motor_ntc_2,
            R.string.sensorless_running,

            R.string.race_enabler_watt_hour_km,
            R.string.race_enabler_motor_torque,
            R.string.race_enabler_power_in,
            R.string.race_enabler_power_out,
            R.string.race_enabler_battery_current,
            R.string.race_enabler_voltage,
            R.string.race_enabler_thr_speed,
            R.string.race_enabler_pas_speed,
            R.string.race_custom_watt_hour_km,
            R.string.race_custom_motor_torque,
            R.string.race_custom_power_in,
            R.string.race_custom_power_out,
            R.string.race_custom_battery_current,
            R.string.race_custom_voltage,
            R.string.race_custom_thr_speed,
            R.string.race_custom_pas_speed,
            R.string.pas_to_motor_follow_rotation,
            R.string.brake_motor_when_stopped,
            R.string.wheel_from_cadence,
            R.string.brake_sensor_open_mosfets,
            R.string.smoother_phase_voltage,
            R.string.pedal_continuos_ramp_off,
            R.string.wheel_increase_pedal_timeout,

            R.string.xyz_calibration,
            R.string.xyz_QMI8658C,
            R.string.xyz_LIS2DH12,
            R.string.empty_0035_282,
            R.string.empty_0035_283,
            R.string.empty_0035_284,
            R.string.xyz_reverse_x,
            R.string.xyz_reverse_y,
            R.string.xyz_reverse_z,
            R.string.fast_standard_kit,
            R.string.fast_superHero_kit,
            R.string.fast_OEMspeciale_kit,
            R.string.fast_OEMcorsa_kit,
            R.string.empty_0036_292,
            R.string.empty_0036_293,
            R.string.empty_0036_294,
            R.string.empty_0036_295,
            R.string.reset_steps_with_hall_abnormal,
            R.string.show_hall_abnormal_error,
            R.string.use_tsn_PID,

            R.string.PID_tsn_integrative_limit,
            R.string.PID_tsn_derivative_limit,

            R.string.bypass_pedal_hall_tollerance,
            R.string.preset_adjust_tsn_gain,
            R.string.restart_unlock_often,
            R.string.race_onstart_on,
            R.string.race_onstart_off,
            R.string.auto_lock_onstart,
            R.string.countdown_meters_stop,
            R.string.countdown_trip_seconds_stop,
            R.string.countdown_tot_seconds_stop,
            R.string.boost_starting  ,
            R.string.boost_ending      ,
            R.string.sensorless_speeeed_type  ,
            R.string.sensorless_status_in_led,
            R.string.display_boost_info,
            R.string.empty_0039_315,
            R.string.empty_0039_316,
            R.string.empty_0039_317,
            R.string.empty_0039_318,
            R.string.empty_0039_319,
            R.string.drive_svm_mode,
            R.string.empty_0040_321,
            R.string.empty_0040_322,
            R.string.empty_0040_323,
            R.string.empty_0040_324,
            R.string.empty_0040_325,
            R.string.empty_0040_326,
            R.string.empty_0040_327,
            R.string.empty_0041_328,
            R.string.empty_0041_329,
            R.string.empty_0041_330,
            R.string.empty_0041_331,
            R.string.empty_0041_332,
            R.string.empty_0041_333,
            R.string.empty_0041_334,
            R.string.empty_0041_335,
            R.string.flag_limit_wheel_speed,
            R.string.flag_limit_watt_hour_km,
            R.string.flag_limit_human_power,
            R.string.flag_limit_motor_rms_phase,
            R.string.flag_limit_motor_torque,
            R.string.flag_limit_power_in,
            R.string.flag_limit_power_out,
            R.string.flag_limit_power_diss,
            R.string.flag_limit_battery_current,
            R.string.flag_limit_voltage,
            R.string.flag_limit_motor_speed,
            R.string.flag_limit_motor_current,
            R.string.flag_calibration_running,
            R.string.flag_calibration_stopped,
            R.string.empty_0043_350,
            R.string.endurance_debug,
            R.string.PA0_TSN1_vs_HALL_COS,
            R.string.PA1_TSN2_vs_THR,
            R.string.PA2_LPUART1_RX_vs_BRAKE,
            R.string.PA3_LPUART1_TX_vs_VCC,
            R.string.PA4_AMP_V_vs_DAC1,
            R.string.PA5_AMP_M_vs_DAC2,
            R.string.PA6_AMP_U_vs_VOLT,
            R.string.PA7_HALL_COS_vs_TEMPC,
            R.string.PA8_TIM_CH1,
            R.string.PA9_TIM_CH2,
            R.string.PA10_TIM_CH3,
            R.string.PA11_CAN_RX,
            R.string.PA12_CAN_TX,
            R.string.PA13_SWDIO,
            R.string.PA14_SWCLK,
            R.string.PA15_HALLB,
            R.string.PB0_TEMPM12_vs_TSN1,
            R.string.PB1_HALL_SIN_vs_TSN2,
            R.string.PB2_WHEEL_vs_HALLC,
            R.string.PB3_HALLA,
            R.string.PB4_PAS2,
            R.string.PB5_PAS1,
            R.string.PB6_USART1_TX,
            R.string.PB7_USART1_RX,
            R.string.PB8_I2C_SCL,
            R.string.PB9_I2C_SDA,
            R.string.PB10_HALLC_vs_LPUART1_RX,
            R.string.PB11_EMPTY_vs_LPUART1_TX,
            R.string.PB12_CHECKM,
            R.string.PB13_TIM_CH1N,
            R.string.PB14_TIM_CH2N,
            R.string.PB15_TIM_CH3N,
            R.string.PC0_VOLT_vs_AMP_U,
            R.string.PC1_THR_vs_AMP_V,
            R.string.PC2_TEMPM1_vs_AMP_M,
            R.string.PC3_TEMPC_vs_HALL_SIN,
            R.string.PC4_VCC_vs_TEMPM1,
            R.string.PC5_BRAKE_vs_TEMPM2,
            R.string.PC6_EMPTY_vs_WHEEL,
            R.string.PC7_LEDB,
            R.string.PC8_LEDR,
            R.string.PC9_LEDG,
            R.string.PC10_USART3_TX,
            R.string.PC11_USART3_RX,
            R.string.PC12_LIGHT2,
            R.string.PC13_BUS_D_vs_HALL_SELECT,
            R.string.PC14_BUS_B_vs_CHECKM,
            R.string.PC15_BUS_P_vs_CHECKP,
            R.string.PX0,
            R.string.PD2_LIGHT1,
            R.string.PH0_MOTORM,
            R.string.PH1_MOTORP,
            R.string.PH3_BOOT,
            R.string.PX1,
            R.string.PX2,
            R.string.PX3
            ,R.string.PX4,
            R.string.PX5,
            R.string.PX6,
            R.string.PX7,
            R.string.PX8,
            R.string.PX9,
            R.string.PX10,
            R.string.PX11
    };

    /**
     * Text memory for addresses string_start..string_end-1, indexed by address - 52. Its 140 bytes
     * hold six 20-byte fields and two 10-byte fields, placed by the *_20 and *_10 constants at the
     * end of the class.
     */
    static public byte[] Schar = new byte[140];
    /**
     * Row k describes the float at address float_start + 4k. Column 0 is the label resource used
     * by getLabel; column 1 is the UNIT_ code used by getFloat and getUnit. Rows must follow
     * address order: rec_max_battery_temp, marked 908, sits at row (908 - 192) / 4 = 179, and any
     * missing row shifts every later label and unit.
     */
    static public final int[][] Labelfloat = {
            {R.string.count_errors_0,0} ,
            {R.string.count_errors_1,0} ,
            {R.string.count_errors_2,0} ,
            {R.string.count_errors_3,0} ,
            {R.string.count_errors_4,0} ,
            {R.string.count_errors_5,0} ,
            {R.string.count_errors_6,0} ,
            {R.string.count_errors_7,0} ,
            {R.string.count_errors_8,0} ,
            {R.string.count_errors_9,0} ,
            {R.string.count_errors_10,0} ,
            {R.string.count_errors_11,0} ,
            {R.string.count_errors_12,0} ,
            {R.string.count_errors_13,0} ,
            {R.string.count_errors_14,0} ,
            {R.string.count_errors_15,0} ,
            {R.string.count_errors_16,0} ,
            {R.string.count_errors_17,0} ,
            {R.string.count_errors_18,0} ,
            {R.string.count_errors_19,0} ,
            {R.string.count_errors_20,0} ,
            {R.string.count_errors_21,0} ,
            {R.string.count_errors_22,0} ,
            {R.string.count_errors_23,0} ,
            {R.string.count_errors_24,0} ,
            {R.string.count_errors_25,0} ,
            {R.string.count_errors_26,0} ,
            {R.string.count_errors_27,0} ,
            {R.string.count_errors_28,0} ,
            {R.string.count_errors_29,0} ,
            {R.string.count_errors_30,0} ,
            {R.string.count_errors_31,0} ,

            {R.string.adc_amp_u,0} ,
            {R.string.adc_amp_v,0} ,
            {R.string.adc_hall_sin,0} ,
            {R.string.adc_hall_cos,0} ,
            {R.string.adc_amp_m,0} ,
            {R.string.adc_throttle,0} ,
            {R.string.adc_brake,0} ,
            {R.string.adc_voltage_vcc,0} ,
            {R.string.adc_pas_extra1,0} ,
            {R.string.adc_pas_extra2,0} ,
            {R.string.adc_voltage,0} ,
            {R.string.adc_temp_mosfet,0} ,
            {R.string.adc_temp_motor1,0} ,
            {R.string.adc_temp_motor2,0} ,
            {R.string.adc_torque_1,0} ,
            {R.string.adc_torque_2,0} ,
            {R.string.smd_temp_incrementation_start,0} ,
            {R.string.smd_temp_incrementation_end,0} ,
            {R.string.smd_temp_incrementation_perc,0} ,
            {R.string.adc_axle_x,0} ,
            {R.string.adc_axle_y,0} ,
            {R.string.adc_axle_z,0} ,
            {R.string.bench_i_q,0} ,
            {R.string.bench_i_d,0} ,
            {R.string.calibration_current_u,0} ,
            {R.string.calibration_current_v_m,0} ,
            {R.string.calibration_current_w,0} ,
            {R.string.real_current_u,0} ,
            {R.string.real_current_v_m,0} ,
            {R.string.real_current_w,0} ,
            {R.string.stall_protection,0} ,
            {R.string.calibration_current,0} ,
            {R.string.current_offset_u,0} ,
            {R.string.current_offset_v,0} ,
            {R.string.current_offset_m,0} ,
            {R.string.Rbat,0} ,
            {R.string.adc_tsn_base,0} ,
            {R.string.adc_tsn_range,0} ,
            {R.string.thr_adc_start,0} ,
            {R.string.thr_adc_stop,0} ,
            {R.string.adc_brake_threshold,0} ,
            {R.string.adc_brake_timeout,0} ,
            {R.string.pedal_avg_size,0} ,
            {R.string.user_data_filter_pole,0} ,
            {R.string.calibration_x,0} ,
            {R.string.calibration_y,0} ,
            {R.string.calibration_z,0} ,
            {R.string.xyz_accelerometer_timeout,0} ,
            {R.string.max_battery_temp,0} ,
            {R.string.min_battery_temp,0} ,
            {R.string.max_mosfet_temp,0} ,
            {R.string.min_mosfet_temp,0} ,
            {R.string.max_motor_temp,0} ,
            {R.string.min_motor_temp,0} ,
            {R.string.k_mosfet_ntc,0} ,
            {R.string.k_motor_ntc,0} ,
            {R.string.k_battery_ntc,0} ,
            {R.string.ntc_mot_serie_resistor,0} ,
            {R.string.ntc_mot_voltage_source,0} ,
            {R.string.ntc_drv_serie_resistor,0} ,
            {R.string.ntc_drv_voltage_source,0} ,
            {R.string.battery_series_range,0} ,
            {R.string.nominal_power,0} ,
            {R.string.threshold_motor_current,0} ,
            {R.string.motor_id,0} ,
            {R.string.first_firmware,0} ,
            {R.string.current_firmware,0} ,
            {R.string.calibration_voltage_vcc,0} ,
            {R.string.calibration_pas_extra1,0} ,
            {R.string.calibration_pas_extra2,0} ,
            {R.string.calibration_voltage,0} ,
            {R.string.calibration_throttle,0} ,
            {R.string.calibration_brake,0} ,
            {R.string.calibration_temp_cpu,0} ,
            {R.string.calibration_voltage_bat,0} ,
            {R.string.calibration_voltage_ref,0} ,
            {R.string.motor_rpm_per_volt,0} ,
            {R.string.motor_pole_pair,0} ,
            {R.string.motor_torque_ratio,0} ,
            {R.string.motor_gear_ratio,0} ,
            {R.string.Iempty,0} ,
            {R.string.Rtot,0} ,
            {R.string.zero_cell_voltage,0} ,
            {R.string.full_cell_voltage,0} ,
            {R.string.warning_cell_voltage,0} ,
            {R.string.board_type,0} ,
            {R.string.maintenance_km,0} ,
            {R.string.maintenance_second,0} ,
            {R.string.dac_channel_1,0} ,
            {R.string.dac_channel_2,0} ,
            {R.string.dac_channel_scale_1,0} ,
            {R.string.dac_channel_scale_2,0} ,
            {R.string.dac_channel_offset_1,0} ,
            {R.string.dac_channel_offset_2,0} ,
            {R.string.dac_channel_3,0} ,
            {R.string.dac_channel_4,0} ,
            {R.string.angle_sin_scale,0} ,
            {R.string.angle_cos_scale,0} ,
            {R.string.angle_sin_offset,0} ,
            {R.string.angle_cos_offset,0} ,
            {R.string.sin_degree,0} ,
            {R.string.cos_degree,0} ,
            {R.string.sin_foc,0} ,
            {R.string.cos_foc,0} ,
            {R.string.angle_edge_0,0} ,
            {R.string.angle_edge_1,0} ,
            {R.string.angle_edge_2,0} ,
            {R.string.angle_edge_3,0} ,
            {R.string.angle_edge_4,0} ,
            {R.string.angle_edge_5,0} ,
            {R.string.angle_edge_6,0} ,
            {R.string.angle_edge_7,0} ,
            {R.string.angle_adjust_digit,0} ,
            {R.string.angle_adjust_analog,0} ,
            {R.string.angle_now_motor,0} ,
            {R.string.angle_now_a,0} ,
            {R.string.angle_now_d,0} ,
            {R.string.trapezoidal_speed,0} ,
            {R.string.enc_digital_start,0} ,
            {R.string.enc_analog_restart,0} ,
            {R.string.degree_per_pulse,0} ,
            {R.string.hall_speed,0} ,
            {R.string.motor_hall_sector_percentage_min,0} ,
            {R.string.force_rotation_degree_pulse,0} ,
            {R.string.empty_0816_000,0} ,
            {R.string.baudrate_pas,0} ,
            {R.string.baudrate_debug,0} ,
            {R.string.baudrate_display,0} ,
            {R.string.timer_bitsTime,0} ,
            {R.string.timer_deadTime,0} ,
            {R.string.timer_offset,0} ,
            {R.string.pwm_frequency,0} ,
            {R.string.led_mask,0} ,
            {R.string.record_skip,0} ,
            {R.string.period_millis_wheel_speed,0} ,
            {R.string.timeout_millis_wheel_speed,0} ,
            {R.string.timeout_millis_pedal_speed,0} ,
            {R.string.timeout_millis_log,0} ,
            {R.string.turn_on_count,0} ,
            {R.string.save_count,0} ,
            {R.string.cpu_load,0} ,
            {R.string.output_percentage_limit,0} ,
            {R.string.limiter_frequency,0} ,
            {R.string.ref_filter,0} ,
            {R.string.overmodulation_percentage,0} ,
            {R.string.over_speed_start,0} ,
            {R.string.over_speed_top,0} ,

            {R.string.rec_max_battery_temp,UNIT_DEGREE} ,//908
            {R.string.rec_max_mosfet_temp,UNIT_DEGREE} ,//912

            {R.string.rec_max_motor_temp,UNIT_DEGREE} ,//916
            {R.string.rec_avg_battery_temp,UNIT_DEGREE} ,//920
            {R.string.rec_avg_mosfet_temp,UNIT_DEGREE} ,//924
            {R.string.rec_avg_motor_temp,UNIT_DEGREE} ,//928

            {R.string.deflux_speed_start,0},
            {R.string.deflux_speed_top,0},
            {R.string.autolearning_current,0},
            {R.string.overmode_incremental_gain,0} ,//944
            {R.string.deflux_incremental_gain,0} ,//948
            {R.string.motor_hall_sector_ramp,0} ,//952
            {R.string.hall_hz_or_exclude_glitch,0} ,//956
            {R.string.shift_gear_ratio_lightest_efficiency,0} ,//960
            {R.string.shift_gear_ratio_stronger_pedal,0} ,//964
            {R.string.countdown,0} ,//968
            {R.string.periodic_shift_timeout_ms,0},//972
            {R.string.p_key_function,0},//976
            {R.string.m_key_function,0},//980
            {R.string.up_key_function,0},//984
            {R.string.dw_key_function,0},//988
            {R.string.timeout_minute_power_off,UNIT_MIN},//992
            {R.string.timeout_seconds_wheel_speed_legal,UNIT_SEC} ,
            {R.string.legal_speed_avg_size,0} ,//1000
            {R.string.max_legal_speed,UNIT_KMH} ,
            {R.string.min_legal_speed,UNIT_KMH} ,
            {R.string.wheel_speed_thr_max,UNIT_KMH} ,
            {R.string.wheel_speed_pas_max,UNIT_KMH} ,
            {R.string.wheel_speed_thr_target,UNIT_KMH} ,
            {R.string.wheel_speed_pas_target,UNIT_KMH} ,
            {R.string.wheel_circumference_mm,UNIT_MM} ,
            {R.string.number_of_cells_series,0} ,
            {R.string.sector_pas,0} ,
            {R.string.sector_wheel,0} ,
            {R.string.activation_pas,0} ,
            {R.string.activation_wheel,0} ,
            {R.string.pedal_crown_teeth,0} ,//1052
            {R.string.motor_crown_teeth,0} ,//1056
            {R.string.walk_max_speed,UNIT_RPM} ,
            {R.string.walk_percentage,0} ,
            {R.string.pas_onstart_ms_ramp,UNIT_PERC} ,
            {R.string.pas_min_assist,UNIT_PERC} ,
            {R.string.pas_percentage,UNIT_PERC} ,
            {R.string.ramp_acceleration,UNIT_PERC} ,
            {R.string.ramp_deceleration,UNIT_PERC} ,
            {R.string.percentage_linearization_0,UNIT_PERC} ,
            {R.string.percentage_linearization_1,UNIT_PERC} ,
            {R.string.torque_linearization_0,UNIT_PERC} ,
            {R.string.torque_linearization_1,UNIT_PERC} ,
            {R.string.percentage_max_0,UNIT_PERC} ,
            {R.string.percentage_max_1,UNIT_PERC} ,
            {R.string.percentage_max_2,UNIT_PERC} ,
            {R.string.percentage_max_3,UNIT_PERC} ,
            {R.string.percentage_max_4,UNIT_PERC} ,
            {R.string.percentage_max_5,UNIT_PERC} ,
            {R.string.percentage_max_6,UNIT_PERC} ,
            {R.string.percentage_max_7,UNIT_PERC} ,
            {R.string.percentage_max_8,UNIT_PERC} ,
            {R.string.percentage_max_9,UNIT_PERC} ,
            {R.string.start_preset,0} ,
            {R.string.preset_count,0} ,
            {R.string.current_preset,0},
            {R.string.tot_second,UNIT_SEC} ,
            {R.string.trip_second,UNIT_SEC} ,
            {R.string.clock,UNIT_SEC} ,
            {R.string.tot_km,UNIT_KM},
            {R.string.trip_km,UNIT_KM},
            {R.string.range_km,UNIT_KM},
            {R.string.SOC,UNIT_PERC},
            {R.string.battery_temp,UNIT_DEGREE} ,
            {R.string.mosfet_temp,UNIT_DEGREE},
            {R.string.motor_temp,UNIT_DEGREE} ,
            {R.string.cpu_temp,UNIT_DEGREE} ,
            {R.string.power_diss,UNIT_W} ,
            {R.string.voltage,UNIT_V} ,
            {R.string.motor_speed,UNIT_RPM} ,
            {R.string.motor_current,UNIT_A} ,
            {R.string.val_wheel_speed,UNIT_KMH} ,
            {R.string.val_pedal_speed,UNIT_RPM} ,
            {R.string.val_efficiency,UNIT_PERC} ,
            {R.string.val_watt_hour_km,UNIT_WHKM} ,
            {R.string.val_human_power,UNIT_W} ,
            {R.string.val_human_torque,UNIT_NM} ,
            {R.string.val_motor_torque,UNIT_NM} ,
            {R.string.val_battery_current,UNIT_A} ,
            {R.string.val_power_in,UNIT_W} ,
            {R.string.val_power_out,UNIT_W} ,
            {R.string.avg_wheel_speed,UNIT_KMH} ,
            {R.string.avg_pedal_speed,UNIT_RPM} ,
            {R.string.avg_efficiency,UNIT_PERC} ,
            {R.string.avg_watt_hour_km,UNIT_WHKM} ,
            {R.string.avg_human_power,UNIT_W} ,
            {R.string.avg_human_torque,UNIT_NM} ,
            {R.string.avg_motor_torque,UNIT_NM} ,
            {R.string.avg_battery_current,UNIT_A} ,
            {R.string.avg_power_in,UNIT_W} ,
            {R.string.avg_power_out,UNIT_W} ,
            {R.string.max_wheel_speed,UNIT_KMH} ,
            {R.string.max_pedal_speed,UNIT_RPM} ,
            {R.string.max_efficiency,UNIT_PERC} ,
            {R.string.max_watt_hour_km,UNIT_WHKM},
            {R.string.max_human_power,UNIT_W} ,
            {R.string.max_human_torque,UNIT_NM} ,
            {R.string.max_motor_torque,UNIT_NM} ,
            {R.string.max_battery_current,UNIT_A},
            {R.string.max_power_in,UNIT_W} ,
            {R.string.max_power_out,UNIT_W},
            {R.string.cc_wheel_speed,UNIT_KMH} ,
            {R.string.cc_pedal_speed,UNIT_RPM} ,
            {R.string.cc_efficiency,UNIT_PERC} ,
            {R.string.cc_watt_hour_km,UNIT_WHKM} ,
            {R.string.cc_human_power,UNIT_W} ,
            {R.string.cc_human_torque,UNIT_NM} ,
            {R.string.cc_motor_torque,UNIT_NM} ,
            {R.string.cc_battery_current,UNIT_A} ,
            {R.string.cc_power_in,UNIT_W} ,
            {R.string.cc_power_out,UNIT_W} ,
            {R.string.rng_watt_hour_km,UNIT_WHKM},
            {R.string.rng_speed_km_h,UNIT_KMH},

            {R.string.v_thr,UNIT_V},
            {R.string.v_brake,UNIT_V},
            {R.string.v_vcc,UNIT_V},

            {R.string.PWM_u,0} ,
            {R.string.PWM_v,0} ,
            {R.string.PWM_w,0} ,
            {R.string.i_u,UNIT_A} ,
            {R.string.i_v,UNIT_A} ,
            {R.string.i_w,UNIT_A},
            {R.string.v_u,UNIT_V},
            {R.string.v_v,UNIT_V},
            {R.string.v_w,UNIT_V},
            {R.string.svm_u,UNIT_V},//1432
            {R.string.svm_v,UNIT_V},//1436
            {R.string.svm_w,UNIT_V},//1440
            {R.string.i_alpha,UNIT_A} ,
            {R.string.i_beta,UNIT_A} ,
            {R.string.v_alpha,UNIT_V} ,
            {R.string.v_beta,UNIT_V} ,
            {R.string.v_d_limit,UNIT_V} ,
            {R.string.v_q_limit,UNIT_V} ,
            {R.string.v_d,UNIT_V} ,
            {R.string.v_q,UNIT_V} ,
            {R.string.i_d,UNIT_A} ,
            {R.string.i_q,UNIT_A},
            {R.string.i_d_limit,UNIT_A} ,
            {R.string.i_q_limit,UNIT_A} ,
            {R.string.i_d_ref,UNIT_A} ,
            {R.string.i_q_ref,UNIT_A},
            {R.string.ref_wheel_speed,UNIT_NONE} ,
            {R.string.ref_watt_hour_km,UNIT_WHKM} ,
            {R.string.ref_human_power,UNIT_W} ,
            {R.string.ref_human_torque,UNIT_NM} ,
            {R.string.ref_motor_torque,UNIT_NM} ,
            {R.string.ref_power_in,UNIT_W} ,
            {R.string.ref_power_out,UNIT_W} ,
            {R.string.ref_power_diss,UNIT_W},
            {R.string.ref_battery_current,UNIT_A} ,
            {R.string.ref_voltage,UNIT_V},
            {R.string.ref_motor_speed,UNIT_RPM} ,
            {R.string.ref_motor_current,UNIT_A} ,
            {R.string.ref_motor_current_d,UNIT_A},
            {R.string.target_wheel_speed,UNIT_KMH} ,
            {R.string.target_watt_hour_km,UNIT_WHKM} ,
            {R.string.target_human_power,UNIT_W} ,
            {R.string.target_tsn_pid_amp_phase,UNIT_A} ,
            {R.string.target_motor_torque,UNIT_NM} ,
            {R.string.target_power_in,UNIT_W} ,
            {R.string.target_power_out,UNIT_W},
            {R.string.target_power_diss,UNIT_W},
            {R.string.target_battery_current,UNIT_A},
            {R.string.target_voltage,UNIT_V} ,
            {R.string.target_motor_speed,UNIT_RPM},
            {R.string.target_motor_current,UNIT_A} ,
            {R.string.target_motor_current_d,UNIT_A},
            {R.string.peak_wheel_speed,UNIT_NONE} ,
            {R.string.peak_watt_hour_km,UNIT_WHKM} ,
            {R.string.peak_human_power,UNIT_W} ,
            {R.string.peak_tsn_pid_amp_phase,UNIT_NM} ,
            {R.string.peak_motor_torque,UNIT_NM} ,
            {R.string.peak_power_in,UNIT_W} ,
            {R.string.peak_power_out,UNIT_W},
            {R.string.peak_power_diss,UNIT_W},
            {R.string.peak_battery_current,UNIT_A},
            {R.string.peak_voltage,UNIT_V} ,
            {R.string.peak_motor_speed,UNIT_RPM},
            {R.string.peak_motor_current,UNIT_A} ,
            {R.string.peak_motor_current_d,UNIT_A},
            {R.string.p_wheel_speed,UNIT_NONE} ,
            {R.string.p_watt_hour_km,UNIT_NONE} ,
            {R.string.p_human_power,UNIT_NONE} ,
            {R.string.p_human_torque,UNIT_NONE} ,
            {R.string.p_motor_torque,UNIT_NONE} ,
            {R.string.p_power_in,UNIT_NONE} ,
            {R.string.p_power_out,UNIT_NONE} ,
            {R.string.p_power_diss,UNIT_NONE},
            {R.string.p_battery_current,UNIT_NONE} ,
            {R.string.p_voltage,UNIT_NONE} ,
            {R.string.p_motor_speed,UNIT_NONE} ,
            {R.string.p_motor_current,UNIT_NONE} ,
            {R.string.i_wheel_speed, UNIT_NONE} ,
            {R.string.i_watt_hour_km, UNIT_NONE},
            {R.string.i_human_power, UNIT_NONE},
            {R.string.i_human_torque, UNIT_NONE},
            {R.string.i_motor_torque, UNIT_NONE},
            {R.string.i_power_in, UNIT_NONE},
            {R.string.i_power_out, UNIT_NONE},
            {R.string.i_power_diss, UNIT_NONE},
            {R.string.i_battery_current, UNIT_NONE},
            {R.string.i_voltage, UNIT_NONE},
            {R.string.i_motor_speed, UNIT_NONE},
            {R.string.i_motor_current, UNIT_NONE},
            {R.string.f_wheel_speed, UNIT_NONE},
            {R.string.f_watt_hour_km, UNIT_NONE},
            {R.string.f_human_power, UNIT_NONE},
            {R.string.f_human_torque, UNIT_NONE},
            {R.string.f_motor_torque, UNIT_NONE},
            {R.string.f_power_in, UNIT_NONE},
            {R.string.f_power_out, UNIT_NONE},
            {R.string.f_power_diss, UNIT_NONE},
            {R.string.f_battery_current, UNIT_NONE},
            {R.string.f_voltage, UNIT_NONE},
            {R.string.f_motor_speed, UNIT_NONE},
            {R.string.f_motor_current, UNIT_NONE},
            {R.string.f_pedal_speed, UNIT_NONE},
            {R.string.f_efficiency, UNIT_NONE},
            {R.string.design_battery_capacity, UNIT_WH},
            {R.string.max_battery_capacity, UNIT_WH},
            {R.string.res_battery_capacity, UNIT_WH},
            {R.string.SOH, UNIT_PERC},
            {R.string.voltage_cell_0, UNIT_V},
            {R.string.voltage_cell_1, UNIT_V},
            {R.string.voltage_cell_2, UNIT_V},
            {R.string.voltage_cell_3, UNIT_V},
            {R.string.voltage_cell_4, UNIT_V},
            {R.string.voltage_cell_5, UNIT_V},
            {R.string.voltage_cell_6, UNIT_V},
            {R.string.voltage_cell_7, UNIT_V},
            {R.string.voltage_cell_8, UNIT_V},
            {R.string.voltage_cell_9, UNIT_V},
            {R.string.voltage_cell_10, UNIT_V},
            {R.string.voltage_cell_11, UNIT_V},
            {R.string.voltage_cell_12, UNIT_V},
            {R.string.voltage_cell_13, UNIT_V},
            {R.string.voltage_cell_14, UNIT_V},
            {R.string.voltage_cell_15, UNIT_V},
            {R.string.voltage_cell_16, UNIT_V},


            {R.string.tsn_gain_p, UNIT_V},
            {R.string.tsn_gain_i, UNIT_V},
            {R.string.tsn_gain_d, UNIT_V},

            {R.string.cycle_battery_count, UNIT_NONE},
            {R.string.motor_hall_sector_unlock, UNIT_NONE},
            {R.string.tsn_min_human_power,UNIT_NONE},
            {R.string.timeout_millis_tsn_min_percentage,UNIT_NONE},
            {R.string.tsn_min_amp,UNIT_NONE},
            {R.string.tsn_gain_to_nm,UNIT_NONE},
            {R.string.tsn_gain_ramp_acceleration,UNIT_NONE},
            {R.string.tsn_gain_ramp_deceleration,UNIT_NONE},
            {R.string.tsn_human_amplification_filter,UNIT_NONE},
            {R.string.pas_gain_ramp_acceleration,UNIT_NONE},
            {R.string.pas_gain_ramp_deceleration,UNIT_NONE},
            {R.string.thr_gain_ramp_acceleration,UNIT_NONE},
            {R.string.thr_gain_ramp_deceleration,UNIT_NONE},
            {R.string.tsn_power_activation,UNIT_NONE},
            {R.string.tsn_natural_amp_gain,UNIT_NONE},
            {R.string.tsn_power_deactivation,UNIT_NONE},
            {R.string.tsn_min_amp_speed,UNIT_NONE},
            {R.string.sensorless_start_rpm_Stall,UNIT_NONE},
            {R.string.sensorless_stop_rpm_Stall_decrement,UNIT_NONE},
            {R.string.sensorless_Rs,UNIT_NONE},
            {R.string.sensorless_Ls,UNIT_NONE},
            {R.string.SMO_Gain_HALL_Smooth_Gain,UNIT_NONE},
            {R.string.SMO_Pole_HALL_Smooth_Width,UNIT_NONE},

            {R.string.sensorless_kp,UNIT_NONE},
            {R.string.sensorless_ki,UNIT_NONE},
            {R.string.i_alpha_beta_gain,UNIT_NONE},
            {R.string.ka,UNIT_NONE},
            {R.string.angle_error_tolerance,UNIT_NONE},
            {R.string.angle_adjust_sensorless,UNIT_NONE},
            {R.string.sensorless_error_filter,UNIT_NONE},
            {R.string.legal_gain_avg_size,UNIT_NONE},
            {R.string.bench_bit_per_ampere,UNIT_NONE},
            {R.string.end_bit,UNIT_NONE},
            {R.string.start_bit,UNIT_NONE},
            {R.string.end_ref_Nm,UNIT_NONE},
            {R.string.bench_print_type,UNIT_NONE},
            {R.string.bench_print_type,UNIT_NONE},
            {R.string.bench_print_type,UNIT_NONE}




    };

    /**
     * Float memory indexed by (address - float_start) / 4, with (2048 - 192) / 4 = 464 slots;
     * bench_print_type at 2044 is the last index, 463. The receive path fills it from
     * little-endian frames, and f2b serializes it the same way for sending.
     */
    static public float[] Sfloat = new float[464];
    /**
     * Last incoming packet that was not a protocol frame, decoded with the platform default
     * charset; it stays null until such a packet arrives.
     */
    public static String Stext=null;

    public enum protocol {
        UNKNOWN,
        OLD,
        NEW
    }

    /**
     * One slot per entry of ActivityTuning.country_table; populateCountry fills it with string
     * resource ids.
     */
    public static int[] Countries = new int[ActivityTuning.country_table.length];

    /**
     * Row model holding an address and two display strings. The field initializers call
     * last_context.getString, so constructing one while last_context is null throws
     * NullPointerException.
     */
    public static class EditModelSimple {
        int addressValue=0;
        String editTextValue=Value.last_context.getString(R.string.empty);
        String TitleValue=Value.last_context.getString(R.string.unused);
    }

    /**
     * Same layout and the same last_context requirement as EditModelSimple.
     */
    public static class EditModelAdvance {
        int addressValue=0;
        String editTextValue=Value.last_context.getString(R.string.empty);
        String TitleValue=Value.last_context.getString(R.string.unused);
    }

    /**
     * Holds a title and two address values, addressSxValue and addressDxValue; unlike the other
     * two models it needs no context to construct.
     */
    public static class EditModelStatistics {
        String Title;
        int addressSxValue=0;
        int addressDxValue=0;
    }


    /**
     * Writes six Nation resource ids into slots 0..5 in the order listed, so slot 5 gets Nation9.
     * Countries must have at least six slots or the sixth write throws
     * ArrayIndexOutOfBoundsException, and any slots after the sixth keep 0.
     */
    public static void populateCountry() {
        Log.d("Value","country_table length "+ActivityTuning.country_table.length);
        int index=0;
        Countries[index++] = R.string.Nation0;
        Countries[index++] = R.string.Nation1;
        Countries[index++] = R.string.Nation2;
        Countries[index++] = R.string.Nation3;
        Countries[index++] = R.string.Nation4;
        Countries[index++] = R.string.Nation9;
    }
    /**
     * Big-endian signed 16-bit value with b1 as the high byte; 0xFF,0xFE gives -2 because the cast
     * to short keeps the sign.
     */
    static public short getShort(byte b1, byte b2) {
        return (short) (((b1 & 0xFF) << 8) | (b2 & 0xFF));
    }

    /**
     * Big-endian 32-bit value; each byte is masked first so a negative byte cannot spread sign
     * bits, e.g. 0x00,0x00,0x01,0x80 gives 384.
     */
    static public int getInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
    }

    /**
     * Same result as getU(byte): the 0xFF mask undoes Java's sign extension, so (byte)0xA9 reads
     * as 169, not -87.
     */
    static public int setU(byte b) {

        return b & 0xFF;
    }

    static public int getU(byte b) {

        return b & 0xFF;
    }
    /**
     * Keeps only the lowest 8 bits of the long, so 0x1FF gives 255.
     */
    static public int getU(long b) {

        return (int) (b & 0xFF);
    }



    /**
     * Unsigned byte value 0..255 returned as a short.
     */
    static public short setUShort(byte b) {

        return (short) (b & 0xFF);
    }

    /**
     * Clears bit 7 rather than reading the byte as signed, so (byte)0x85 and 0x05 both give 5.
     */
    static public int setSigned(byte b) {
        return b & 0x7F;
    }

    /**
     * Big-endian unsigned 16-bit value, 0..65535; for example 0x12,0x34 gives 18 * 256 + 52 =
     * 4660.
     */
    static public int setUWord(byte b1, byte b2) {
        return setU(b1) * 256 + setU(b2);
    }

    /**
     * Same arithmetic as setUWord, but cast to short, so results of 32768 and above wrap negative:
     * 0x80,0x00 gives -32768.
     */
    static public short setUShort(byte b1, byte b2) {
        return (short) ((b1 & 0xFF) * 256 + (b2 & 0xFF));
    }

    /**
     * Decodes the bytes as text, skips the first character, parses the rest as an int and
     * integer-divides by 1000, so text "x12500" gives 12. Non-numeric text throws
     * NumberFormatException, and an empty array throws on substring(1).
     */
    static public int byte2mint(byte[] b) {
        return Integer.parseInt(new String(b).substring(1)) / 1000;
    }

    /**
     * Parsed value divided by 1000, and by 1000 again when it still exceeds 10000. "x48250" gives
     * 48.25, while "x20000000" gives 20000 and then 20.
     */
    static public float byte2mfloat(byte[] b) {
        float num = Float.parseFloat(new String(b).substring(1)) / 1000f;
        return num > 10000f ? num / 1000 : num;
    }

    /**
     * Same parsing as byte2mint but without any scaling: "x12500" gives 12500.
     */
    static public int byte2int(byte[] b) {
        return Integer.parseInt(new String(b).substring(1));
    }

    /**
     * Integer.MIN_VALUE comes back unchanged, because its negation overflows to itself.
     */
    static public int Abs(int val) {
        return (val > 0 ? val : -val);
    }

    /**
     * Adds the first i bytes with byte wraparound; this is the frame checksum. For example 0xA8 +
     * 0x50 + 0x0F = 263 wraps to 7. i = 0 returns 0, and an i larger than the array throws.
     */
    static public byte bufsum(byte[] source, int i) {
        byte sum = 0;
        int pos = 0;
        while (i-- > 0) {
            sum += source[pos++];
        }
        return sum;
    }

    /**
     * Running average weighting the new sample by 1/N. With avg 30, sample 60 and N 3: 30 - 10 =
     * 20, then 20 + 20 = 40.
     */
    static public float Average(float avg, float new_sample, float N) {
        avg -= avg / N;
        avg += new_sample / N;
        return avg;
    }

    /**
     * Reads the first four bytes big-endian (ByteBuffer's default order), the opposite byte order
     * from b2f(b, start); fewer than four bytes throws BufferUnderflowException.
     */
    static public float b2f(byte[] b) {
        return ByteBuffer.wrap(b).getFloat();
    }

    /**
     * Reinterprets the int's bit pattern as a float, so 0x3F800000 becomes 1.0f.
     */
    static public float i2f(int l) {
        return  Float.intBitsToFloat(l);
    }

    // little-endian float starting at b_start_index
    static public float b2f(byte[] b, int b_start_index) {
        // Each byte goes through getU before shifting, so a byte like 0x80 adds no stray sign
        // bits. 00 00 80 3F decodes to 1.0f, and four bytes must exist from b_start_index.
        return Float.intBitsToFloat(getU(b[b_start_index]) | getU(b[b_start_index + 1]) << 8
                | getU(b[b_start_index + 2]) << 16 | getU(b[b_start_index + 3]) << 24);
    }

    /**
     * Inverse of b2f(b, start): the least significant byte comes first, so 1.0f becomes 00 00 80
     * 3F.
     */
    static public byte[] f2b(float f) {
        byte[] b = new byte[4];
        int temp_int = Float.floatToIntBits(f);
        b[0] = (byte) (temp_int & 255);
        b[1] = (byte) ((temp_int >> 8) & 255);
        b[2] = (byte) ((temp_int >> 16) & 255);
        b[3] = (byte) ((temp_int >> 24) & 255);
        return b;
    }

    /**
     * Serializes float_count consecutive Sfloat slots, starting at the slot for float_address,
     * four little-endian bytes each. For example (640, 2) packs Iempty and then Rtot into 8 bytes;
     * the run must end inside Sfloat.
     */
    static public byte[] f2b(int float_address, int float_count) {
        byte[] b = new byte[float_count * 4];
        for (int i = 0; i < float_count; i++) {
            System.arraycopy(f2b(Sfloat[(float_address - float_start) / 4]), 0, b, i * 4, 4);
            float_address += 4;
        }
        return b;
    }

    /**
     * Renders any address as text by region: bits as "true" or "false", text fields as their raw
     * bytes, and everything else through getFloat, so float text shows the same conversions as the
     * numbers.
     */
    static public String getText(int address,Context... current_context) {
        if(current_context.length>0)
            last_context = current_context[0];

        if (address >= bit_start && address < bit_end) {
            return getBit(address) ? "true" : "false";
        } else if (address >= string_start && address < string_end) {


            // The six fields before dynamic_pin_10 are 20 bytes long and the two pin fields 10, so
            // the copy length depends on which side of dynamic_pin_10 the address lies. The copy
            // starts at the address given, and trailing zero bytes stay in the result as NUL
            // characters.
            if (address<dynamic_pin_10 ) {
                int len=20;
                byte[] s_out = new byte[len];
                System.arraycopy(Schar, address - string_start, s_out, 0, s_out.length);
                return new String(s_out, StandardCharsets.UTF_8);
            }
            else {
                int len=10;
                byte[] s_out = new byte[len];
                System.arraycopy(Schar, address - string_start, s_out, 0, s_out.length);
                return  new String(s_out, StandardCharsets.UTF_8);
            }


        } else {
            // Infinite or NaN values, such as an average whose count is 0 or a range hidden by
            // getFloat, are shown as the empty string resource.
            if(!(Float.isInfinite(getFloat(address)) || Float.isNaN(getFloat(address)))) {
                // The three rec_max_*_temp slots (908, 912, 916) each pack two temperatures as min
                // * 1000 + max, so a stored 25060 prints as MIN:25°C MAX:60°C.
                if(address >= rec_max_battery_temp && address <= rec_max_motor_temp) {
                    int min_x_temp = getInt(address) / 1000;
                    int max_x_temp = getInt(address) % 1000;
                    return "MIN:" + min_x_temp + "°C" + " MAX:" + max_x_temp + "°C";
                }
                // Every other finite value is formatted through the blank_f resource, after
                // getFloat's unit conversion.
                return last_context.getString(R.string.blank_f, getFloat(address));
            }else
                return last_context.getString(R.string.empty);
        }
    }

    /**
     * Masking with 0xfff turns a bit address into its Sbit index (0x1000 + 33 gives 33). A bare
     * index below 416 passes through unchanged; low 12 bits of 416 or more throw.
     */
    static public boolean getBit(int address) {
        return Sbit[address & 0xfff];
    }

    /**
     * Same indexing as getBit; it changes only the local copy, and writeBit or writeSetBit sends
     * it.
     */
    static public void setBit(int address, boolean new_value) {
        Sbit[address & 0xfff] = new_value;
    }

    /**
     * No range check is made here. Integer division sends a misaligned address to the slot that
     * contains it, e.g. 642 to the slot of 640.
     */
    static public void setFloat(int address, float new_value) {
        Sfloat[(address - float_start) / 4] = new_value;
    }


    /**
     * Truncates toward zero the value after getFloat's conversions, so 2.9 gives 2 and -2.9 gives
     * -2.
     */
    public static int getInt(int address,Context... current_context) {
        return (int) getFloat(address,current_context);
    }

    /**
     * Reads the float memory and applies the display rules in order: averages divided by their
     * counts, a hidden negative range, a power curve for large human power, then the mile
     * conversion. Any address at or above bit_start returns its flag as 1 or 0 instead.
     */
    static public float getFloat(int address,Context... current_context) {
        if(current_context.length>0)
            last_context = current_context[0];

        if(address>=Value.bit_start){
            return  getBit(address)?1:0;

        }else {
            // The same index serves Sfloat and Labelfloat, since both follow address order.
            int array_index = ((address - float_start) / 4);
            int unit = Labelfloat[array_index][1];
            // The index + 20 below works because the avg_, max_ and cc_ blocks are consecutive
            // runs of the same ten quantities. For example avg_power_in 12000 with cc_power_in 40
            // gives 300, and a count of 0 gives infinity or NaN.
            float val = Sfloat[array_index];


            // avg_ values are divided by the matching cc_ value
            if((address>= avg_wheel_speed && address<=avg_power_out)) val = val / Sfloat[array_index + 20];
            //range error
            if (address == range_km && Value.getBit(preset_zero_hide_range) && val < 0) {
                // With preset_zero_hide_range set, a negative range becomes NaN, which getText
                // shows as empty. A non-negative range continues to the unit conversion below.
                return Float.NaN;
            }

             // Human power above 500 is compressed as val^0.8, so 1000 becomes about 251. The
             // early return skips the unit switch, which would leave UNIT_W unchanged anyway.
             if (((address == avg_human_power || address == max_human_power || address == val_human_power)
                     && val>500
             )) {
                 return (float) Math.pow(val,0.8f);

             }else if (Value.getBit(unit_of_measure)) {


                // Only distance, speed and energy per distance change. km and km/h are multiplied
                // by 0.621371 (25 km/h gives 15.53), and Wh/km by 1.60934 (10 gives 16.09).
                switch (unit) {
                    case Value.UNIT_KM:
                    case Value.UNIT_KMH:
                        return val * 0.621371f;
                    case Value.UNIT_WHKM:
                        return val * 1.60934f;

                    default:
                        return val;
                }
            } else {
                return val;
            }
        }
    }



    /**
     * Names an address: bits through Labelbit, text addresses by the field they fall in, floats
     * through column 0 of Labelfloat. Text field names are fixed English strings, not resources,
     * and addresses at or above float_end that are not bits give "not found".
     */
    static public String getLabel(int address,Context... current_context) {
        if(current_context.length>0)
            last_context = current_context[0];
        if (address >= bit_start&& address < bit_end) {
            return last_context.getResources().getString(Labelbit[address & 0xfff]);
        } else if (address >= string_start && address < string_end) {
            // The chain of < tests relies on the text fields lying back to back: 160 is past
            // name_20 (152) and before dynamic_pin_10 (172), so it is "name".
            if (address < manufacture_date_20)
                return "firmware_date";
            else if (address < battery_manufacture_date_20)
                return "manufacture_date";
            else if (address < first_firmware_note_20)
                return "battery_manufacture_date";
            else if (address < current_firmware_note_20)
                return "first_firmware_note";
            else if (address < name_20)
                return "current_firmware_note";
            else if (address < dynamic_pin_10)
                return "name";
            else if (address < static_pin_10)
                return "dynamic_pin";
            else
                return "static_pin";
        } else if (address >= float_end) {
            return "not found";
        } else {
            return last_context.getResources().getString(Labelfloat[(address - float_start) / 4][0]);
        }
    }

    /**
     * Unit text for a float address, from column 1 of Labelfloat. UNIT_NONE and any code without a
     * case give the empty string, and bit addresses, which all lie above float_end, give "ER".
     */
    public static String getUnit(int address,Context... current_context) {

        if(current_context.length>0)
            last_context = current_context[0];

        if (address >= float_end) {
            Log.e(TAG,"Invalid index");
            return "ER";
        }else
            switch (Labelfloat[(address - float_start) / 4][1]) {
                // Distance units switch to mile resources under the same unit_of_measure bit that
                // getFloat uses to convert the values, so the number and its unit always agree.
                case UNIT_KM:
                    return (Value.getBit(unit_of_measure))?last_context.getString(R.string.UNIT_MI): last_context.getString(R.string.UNIT_KM);
                case UNIT_KMH:
                    return (Value.getBit(unit_of_measure))?last_context.getString(R.string.UNIT_MIH): last_context.getString(R.string.UNIT_KMH);
                case UNIT_WHKM:
                    return (Value.getBit(unit_of_measure))?last_context.getString(R.string.UNIT_WHMI): last_context.getString(R.string.UNIT_WHKM);
                case UNIT_RPM: return last_context.getString(R.string.UNIT_RPM);
                case UNIT_W: return last_context.getString(R.string.UNIT_W);
                case UNIT_NM: return last_context.getString(R.string.UNIT_NM);
                case UNIT_A: return last_context.getString(R.string.UNIT_A);
                case UNIT_V: return last_context.getString(R.string.UNIT_V);
                case UNIT_HZ: return last_context.getString(R.string.UNIT_HZ);
                case UNIT_PERC: return last_context.getString(R.string.UNIT_PERC);
                case UNIT_MS: return last_context.getString(R.string.UNIT_MS);
                case UNIT_MIN: return last_context.getString(R.string.UNIT_MIN);
                case UNIT_SEC: return last_context.getString(R.string.UNIT_SEC);
                case UNIT_MM: return last_context.getString(R.string.UNIT_MM);
                case UNIT_DEGREE: return last_context.getString(R.string.UNIT_DEGREE);
                case UNIT_WH: return last_context.getString(R.string.UNIT_WH);
            }
        return "";
    }

    /**
     * Refreshes ble_speed at most every 2 seconds, or sooner once more than 200 packets have
     * arrived. For example, 150 packets in 2500 ms give 60 per second, and a previous 30 smooths
     * to 40.
     */
    static public void updateBleSpeed() {
        // Uptime is cut to its low 28 bits, so it wraps after about 74 hours. After a wrap, tt is
        // below millis, and only the packet-count test can trigger an update.
        long tt = 0x0FFFFFFF & SystemClock.uptimeMillis();
        if (tt > millis + 2000 || exchanged_pack - last_exchanged_pack > 200) {

            // The floor at 0 keeps a negative time difference, as after the wrap, from producing a
            // negative rate; N = 3 gives each new sample a third of the weight.
            Value.ble_speed = Math.max(0, Average(Value.ble_speed, (exchanged_pack - last_exchanged_pack) * 1000f / (tt - millis), 3));
            last_exchanged_pack = exchanged_pack;
            millis = tt;
        }
    }

    /**
     * Logs each byte as two hex digits followed by a space, after the optional label and the byte
     * count, e.g. "rx 3: A8 50 0F ".
     */
    public static void LogBytes(String _TAG, byte[] b, String... append) {

        StringBuilder  debug_text= new StringBuilder();
        for (byte item : b) {

            debug_text.append(String.format("%02X ", setU(item)));
        }
        Log.d(_TAG, (append.length > 0 ? append[0] + " " : "") + b.length + ": " + debug_text);

    }
    /**
     * Same hex layout as LogBytes without the 0xFF mask. %02X prints a Byte as its unsigned 8-bit
     * pattern, so (byte)0xA9 still appears as A9.
     */
    static String getHEX(byte[] h) {

        String txt = "";
        for (byte b : h) {
            txt += String.format(Locale.getDefault(),"%02X ", b);
        }

        return txt;
    }

    static void LogHEX(String extra, byte[] h) {

        Log.d("Value", extra+" LogHEX: "+getHEX(h));
    }
    /**
     * Handles each incoming packet: in update mode it answers update packets; otherwise it stores
     * non-frames as text and decodes valid write frames into Sbit, Schar or Sfloat. Every call,
     * even with null input, then counts toward the packet rate.
     */
    public static void readBluetoothGattCharacteristic(final byte[] b) {

        // Null or empty input skips all decoding but still counts as an exchanged packet at the
        // end.
        if (b != null && b.length > 0) {
            if (Value.motor_update) {
                // In update mode, only packets of at least 20 bytes whose fourth byte is 8 get a
                // reply, built by ActivityUpdate.getBIN from that packet.
                // ActivityUpdate.motor_errors is cleared each time.
                if (b.length >= 20 && b[3] == 8) {
                    BluetoothDeviceService.writeRXCharacteristic(ActivityUpdate.getBIN(b));
                    ActivityUpdate.motor_errors = false;
                }
            } else {
                // Four leading 0xFF bytes switch the class into update mode. This packet still
                // runs the checks below, and because its first byte is no frame marker it ends up
                // in Stext.
                if (b.length > 3 && setU(b[0]) == 255 && setU(b[1]) == 255 && setU(b[2]) == 255 && setU(b[3]) == 255) {
                    Value.motor_update =true;
                }
                // Frames begin with 0xA8 (read) or 0xA9 (write); a packet with any other first
                // byte is kept whole as text.
                if (b[0] != BEB_READING_BYTE && b[0] != BEB_WRITING_BYTE) {
                    Stext = new String(b);

                } else {
                    int rx_count = b.length;
                    // A frame needs at least 3 header bytes and 1 checksum byte, and its last byte
                    // must equal bufsum of all the others; frames failing either test are dropped
                    // without notice.
                    if (rx_count >= 4 && bufsum(b, rx_count - 1) == b[rx_count - 1])//controllo checksum
                    {
                        // Low nibble of the third byte: in byte mode the payload length minus one,
                        // in bit mode the bit position within its byte.
                        int length = b[2] & 0xF;
                        // 11-bit address: the second byte gives bits 10..3 and the top three bits
                        // of the third give bits 2..0. So 0x50,0x0F gives (80 << 3) | 0 = 640, and
                        // setU keeps 0x91 from shifting in sign bits.
                        int address = (setU(b[1]) << 3) | (setU(b[2]) >> 5);
                        // Read frames pass the checksum but change nothing below; only write
                        // frames update memory.
                        boolean write_mode = (b[0] == BEB_WRITING_BYTE);
                        // Bit 0x10 of the third byte marks a single-bit frame.
                        if ((b[2] & 0x10) > 0)
                        {
                            // In bit mode the 11-bit value is the number of the byte holding the
                            // flag, so byte * 8 + position is the Sbit index. For example
                            // 0x00,0x91 gives byte 4, bit 1, index 33 (current_lock).
                            address =(address<<3)| length;
                            // A bit write is taken only from a short frame, at most 6 bytes
                            // (header, value byte and checksum make 5), and only for an index
                            // inside Sbit; any nonzero value byte sets the bit.
                            if (write_mode && (rx_count <= 6) && (address < Sbit.length))
                            {

                                Sbit[address] = (setU(b[3]) > 0);//set bit
                            }
                        } else {

                            // Turns the nibble into a count of 1..16 bytes.
                            length++;
                            if (write_mode) {
                                // Caps the declared length at the bytes the frame really carries:
                                // frame length minus 3 header bytes and 1 checksum byte.
                                length = Math.min(length, rx_count - 4);

                                // Byte addresses 0..51 are the flag memory seen as bytes, with
                                // byte n holding flags 8n..8n+7, least significant bit first.
                                if ((address) < string_start) {
                                    int j = 3;
                                    // Clamps so the last flag written stays inside Sbit; for
                                    // example, 4 bytes sent to byte 50 are cut to 52 - 50 = 2.
                                    if (((address + length) * 8) > Sbit.length) {
                                        length = Sbit.length / 8 - address;
                                    }
                                    for (int bi = address; bi < (address + length); bi++) {
                                        for (int bit_pos = 0; bit_pos < 8; bit_pos++) {
                                            // Bit k of the payload byte sets flag 8n + k, so 0x05
                                            // at byte 0 sets flags 0 and 2 and clears flags 1 and
                                            // 3..7.
                                            Sbit[(bi * 8) | bit_pos] = ((b[j]) & (1 << bit_pos)) > 0;
                                        }
                                        // Moves to the next payload byte for the next byte
                                        // address.
                                        j++;
                                    }
                                } else if ((address) < float_start) {
                                    int j = address - string_start;
                                    // Stores the text exactly as sent, adding no terminator, and
                                    // caps the length at the room left in Schar.
                                    System.arraycopy(b, 3, Schar, (j), Math.min(length, Schar.length - j));
                                }  else {
                                    // Sfloat slot of the first float in the frame.
                                    int j = ((address - float_start) / 4);
                                    // length / 4 drops a trailing partial float, and end is capped
                                    // at Sfloat's size; for example, 16 payload bytes sent to 640
                                    // fill indices 112 to 115.
                                    int end=Math.min(length / 4 + j, Sfloat.length);
                                    int add=3;
                                    for (int i = j; i < end; i++) {
                                        // Payload floats are little-endian and follow one another
                                        // every 4 bytes from offset 3.
                                        Sfloat[i] = b2f(b,add);
                                        add+=4;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        // Counted after every branch, including rejected frames and update packets.
        exchanged_pack++;
        Value.updateBleSpeed();

    }

    /**
     * Sends part of the text memory as write frames, reading the bytes from Schar when each frame
     * is built. It returns false without sending for an address outside
     * string_start..float_start-1, for a len of 0 or less, or in update mode.
     */
    public static boolean writeBytes(final int byte_pos, final int len, final int... delay_ms) {

        if (byte_pos < float_start && byte_pos >=string_start && len > 0 && !Value.motor_update){

            // Optional timing arguments: delay_ms[0] is the spacing between copies, delay_ms[1]
            // the number of extra copies after the first, and delay_ms[2] a delay added to all of
            // them; missing ones count as 0.
            int repetition = (1 + ((delay_ms.length > 1) ? delay_ms[1] : 0));
            int additional_delay = ((delay_ms.length > 2) ? delay_ms[2] : 0);
            int interval_delay = ((delay_ms.length > 0) ? delay_ms[0] : 0);
            // pauseRx receives the whole span of the schedule before any copy is posted; {100, 2,
            // 50} gives 3 copies and a span of 350 ms.
            BluetoothDeviceService.pauseRx(interval_delay * repetition + additional_delay);
            // repetition counts down, so copies are posted at additional + interval * repetition:
            // 350, 250 and 150 ms for the example above. With no arguments, one copy is posted at
            // 0 ms.
            for (; repetition > 0; repetition--) {

                // len bytes of the text memory from byte_pos, at most 16 and not past its end
                final int finalLen = Math.min(16, Math.min(len, float_start - byte_pos));
                // new Handler() binds to the calling thread's Looper and throws if that thread has
                // none, so callers must run on a Looper thread such as the main thread. Schar is
                // read when the delay expires, so later edits reach the frame.
                new Handler().postDelayed(() -> {

                    byte[] b = new byte[4 + finalLen];
                    b[0] = BEB_WRITING_BYTE;
                    // The header packs the byte address and size: bits 10..3 go in b[1], bits 2..0
                    // in the top of b[2], and length minus one in its low nibble. name_20 (152)
                    // with 16 bytes gives 0x13, 0x0F.
                    b[1] = (byte) (((byte_pos >> 3) & 0xff));
                    b[2] = (byte) (((byte_pos & 7) << 5) | (finalLen - 1));
                    System.arraycopy(Schar, byte_pos - string_start, b, 3, finalLen);
                    // The checksum covers every byte before it, matching the test in
                    // readBluetoothGattCharacteristic.
                    b[3 + finalLen] = bufsum(b, 3 + finalLen);
                    BluetoothDeviceService.writeRXCharacteristic(b);

                },additional_delay+(long) interval_delay*repetition);
            }
            return true;
        }
        return false;
    }
    /**
     * Sends a raw text command, encoded with the platform default charset, using the same timing
     * arguments and pauseRx call as writeBytes. It checks no address and is not stopped by update
     * mode.
     */
    public static void writeCommand(final String cmd, final int... delay_ms) {


            int repetition = (1 + ((delay_ms.length > 1) ? delay_ms[1] : 0));
            int additional_delay = ((delay_ms.length > 2) ? delay_ms[2] : 0);
            int interval_delay = ((delay_ms.length > 0) ? delay_ms[0] : 0);
            BluetoothDeviceService.pauseRx(interval_delay * repetition + additional_delay);
            for (; repetition > 0; repetition--) {
                new Handler().postDelayed(() -> {
                    BluetoothDeviceService.writeRXCharacteristic(cmd.getBytes());
                },additional_delay+(long) interval_delay*repetition);
            }

    }

    /**
     * Like the other writeBytes, but the bytes come from b_in instead of Schar, so Schar is left
     * unchanged; only the start address is checked against the text region.
     */
    public static boolean writeBytes(final int byte_pos, final byte[] b_in, final int... delay_ms) {
        if (byte_pos < float_start && byte_pos >= string_start&& !Value.motor_update) {
            int repetition = (1 + ((delay_ms.length > 1) ? delay_ms[1] : 0));
            int additional_delay = ((delay_ms.length > 2) ? delay_ms[2] : 0);
            int interval_delay = ((delay_ms.length > 0) ? delay_ms[0] : 0);
            BluetoothDeviceService.pauseRx(interval_delay * repetition + additional_delay);
            for (; repetition > 0; repetition--) {

                new Handler().postDelayed(() -> {

                            int len = b_in.length;
                            byte[] b = new byte[len + 4];
                            b[0] = BEB_WRITING_BYTE;
                            b[1] = (byte) (((byte_pos >> 3) & 0xff));
                            // The length nibble is len - 1 clamped to 0..15, so the header claims
                            // at most 16 bytes, and at most 16 bytes of b_in are copied after it.
                            b[2] = (byte) (((byte_pos & 7) << 5) | (Math.max(0, Math.min(15, len-1))));
                            System.arraycopy(b_in, 0, b, 3, Math.min(16, len));
                            // The checksum covers the 3 header bytes and len payload bytes.
                            b[3 + len] = bufsum(b, 3 + len);
                            BluetoothDeviceService.writeRXCharacteristic(b);

                        }
                        , additional_delay + (long) interval_delay*repetition);


            }
            return true;
        } else {
            Log.e(TAG,"Invalid address from \"writeBytes(int byte_pos, byte[] b_in, int... delay_ms)\"");
            return false;

        }
    }


    /**
     * Sends len consecutive floats from Sfloat in one write frame, reading them through f2b when
     * the delay expires. It needs float_pos within the float region and update mode off, and uses
     * the same timing arguments as writeBytes.
     */
    public static boolean writeFloats(final int float_pos, final int len, final int... delay_ms) {
        if ((float_pos >= float_start) && (float_pos <= float_end) && !Value.motor_update) {
            int repetition = (1 + ((delay_ms.length > 1) ? delay_ms[1] : 0));
            int additional_delay = ((delay_ms.length > 2) ? delay_ms[2] : 0);
            int interval_delay = ((delay_ms.length > 0) ? delay_ms[0] : 0);
            BluetoothDeviceService.pauseRx(interval_delay * repetition + additional_delay);
            for (; repetition > 0; repetition--) {

                new Handler().postDelayed(() -> {
                    // Four bytes per float; len 2 at 640 sends Iempty and Rtot as 8 bytes.
                    int static_len = len * 4;
                    byte[] b = new byte[static_len + 4];
                    b[0] = BEB_WRITING_BYTE;
                    b[1] = (byte) (((float_pos >> 3) & 0xff));
                    // The low nibble carries min(15, byte count): 8 for two floats, 15 for four or
                    // more.
                    b[2] = (byte) (((float_pos & 7) << 5) | Math.min(15, static_len));
                    System.arraycopy(f2b(float_pos, len), 0, b, 3, static_len);
                    b[3 + static_len] = bufsum(b, 3 + static_len);
                    BluetoothDeviceService.writeRXCharacteristic(b);

                    }
                , additional_delay + (long) interval_delay*repetition);


            }
            return true;
        } else
            Log.e(TAG, "Invalid address from \"writeFloats(int float_pos, int len, int... delay_ms)\"");
        return false;
    }

    /**
     * Sends one flag (bit_mode true) or one 4-aligned float (false) from Sbit or Sfloat. It
     * returns false and logs when the address is outside its region or update mode is on.
     */
    public static boolean writeSingle(int byte_pos, final boolean bit_mode, final int... delay_ms) {
        if (bit_mode)
            if (byte_pos <= bit_end && byte_pos >= bit_start && !Value.motor_update) {
                // Turns the bit address into its Sbit index, 0..416.
                byte_pos &= 0xfff;
            } else {

                Log.e(TAG,"Invalid address from \"writeSingle(int byte_pos, boolean true, int... delay_ms)\"");
                return false;
            }
        else if (byte_pos < float_end && byte_pos >= float_start && (byte_pos % 4 == 0) && !Value.motor_update) {

        } else {

            Log.e(TAG,"Invalid address from \"writeSingle(int byte_pos, boolean false, int... delay_ms)\"");
            return false;
        }
        // Timing arguments are read differently from the other writers. One value is only an extra
        // delay; two are spacing and extra copies; three add the extra delay. Case 3 falls through
        // into case 2 to do this.
        int repetition=0;
        int additional_delay=0;
        int interval_delay=0;
        switch (delay_ms.length) {

            case 3:
                additional_delay = delay_ms[2];
            case 2:
                repetition = delay_ms[1];
                interval_delay = delay_ms[0];
                break;
            case 1:
                additional_delay = delay_ms[0];
                break;
        }
        // The span passed to pauseRx equals the longest scheduled delay; {100, 2} gives 200 ms.
        BluetoothDeviceService.pauseRx(interval_delay * repetition + additional_delay);
        // >= 0 sends repetition + 1 copies: with {100, 2} they go at 200, 100 and 0 ms, and with
        // no arguments one copy goes at 0 ms.
        for (; repetition >= 0; repetition--) {

            // The frame is built now, outside the posted lambda, so every copy carries the value
            // stored at call time. writeBytes and writeFloats instead read memory when their delay
            // expires.
            byte[] b = new byte[bit_mode ? 5 : 8];
            b[0] = BEB_WRITING_BYTE;
            if (bit_mode) {
                // Bit frames address the byte holding the flag, then add flag 0x10 and the bit
                // position. current_lock (index 33) gives byte 4, b[1] 0x00 and b[2] 0x91, the
                // same values the receive path decodes.
                int byte_container=byte_pos / 8;
                b[1] = (byte) (((byte_container >> 3) & 0xff));
                b[2] = (byte) (((byte_container & 7) << 5) | 0x10|(byte_pos&7));
                // The value byte is 1 or 0; the receive path treats any nonzero value as set.
                b[3] = (byte) ((Sbit[byte_pos] ? 1 : 0));

                b[4] = bufsum(b, 4);
            } else {
                b[1] = (byte) (((byte_pos >> 3) & 0xff));
                // Float frames put 4 in the length nibble. Iempty (640) gives b[1] 0x50 and b[2]
                // 0x04, followed by four little-endian bytes and the checksum.
                b[2] = (byte) (((byte_pos & 7) << 5) | 4);
                System.arraycopy(f2b(Sfloat[(byte_pos - float_start) / 4]), 0, b, 3, 4);
                b[7] = bufsum(b, 7);
            }

            new Handler().postDelayed(()-> {
                BluetoothDeviceService.writeRXCharacteristic(b);
                Log.d(TAG, "Writing "+b.toString());
            },additional_delay+(long) interval_delay*repetition);

        }

        return true;
    }

    /**
     * Sends the float already stored at address; writeSetFloat stores a new value first.
     */
    public static boolean writeFloat(  int address, int... delay_ms) {
        return writeSingle(address,false,delay_ms);
    }

    /**
     * Stores new_value only for a 4-aligned float address, so an invalid address neither changes
     * Sfloat nor sends anything. In update mode the value is stored but writeSingle refuses the
     * send.
     */
    public static boolean writeSetFloat(int address,float new_value,  int... delay_ms) {
        if (address < float_end &&address >= float_start && (address % 4 == 0)) {
            setFloat(address,new_value);
            return writeFloat(address,delay_ms);
        }
        Log.e(TAG,"Invalid address from \" writeSetFloat(int address, float new_value, int... delay_ms)\"");
        return false;
    }

    /**
     * Sends the flag already stored at address; writeSetBit stores a new value first.
     */
    public static boolean writeBit(  int address, int... delay_ms) {
        return writeSingle(address,true,delay_ms);
    }

    /**
     * The value is stored before writeSingle checks the address and update mode, so a refused send
     * still leaves the new value in Sbit.
     */
    public static boolean writeSetBit(  int address, boolean new_value,int... delay_ms) {
        if (address < bit_end) {
            setBit(address,new_value);
            return writeBit(address,delay_ms);
        }
        Log.e(TAG,"Invalid address from \"writeSetBit(int address, boolean new_value, int... delay_ms)\"");
        return false;
    }

    /**
     * Asks the device for a flag or an aligned float by sending a read frame. It neither waits for
     * nor decodes a reply, and uses the same timing arguments as writeBytes.
     */
    public static boolean readBytes( int address, int... delay_ms) {

        // Accepts flag addresses and 4-aligned float addresses only; text addresses are refused.
        // Unlike the writers it makes no pauseRx call.
        if (address < bit_end && !Value.motor_update&&(address >= bit_start||(address < float_end && address >= float_start && (address % 4 == 0)))) {
            int repetition = (1 + ((delay_ms.length > 1) ? delay_ms[1] : 0));
            int additional_delay = ((delay_ms.length > 2) ? delay_ms[2] : 0);
            int interval_delay = ((delay_ms.length > 0) ? delay_ms[0] : 0);
            for (; repetition > 0; repetition--) {

                new Handler().postDelayed(() -> {

                            boolean bit_mode = (address >= bit_start);//true bit,false byte
                            byte[] b = new byte[4];
                            b[0] = BEB_READING_BYTE;
                            if (bit_mode) {
                                // as writeSingle: the bit's byte, then the bit in that byte
                                int byte_container = (address & 0xfff) / 8;
                                b[1] = (byte) ((byte_container >> 3) & 0xff);
                                b[2] = (byte) (((byte_container & 7) << 5) | 0x10 | (address & 7));
                            } else {
                                b[1] = (byte) ((address >> 3) & 0xff);
                                // Float reads put 0x0F in the length nibble, which this frame
                                // layout reads as 16 bytes, four floats from address. 640 gives A8
                                // 50 0F with checksum 07.
                                b[2] = (byte) (((address & 7) << 5) | 0x0F);
                            }
                            // The checksum of a 4-byte request covers the 3 header bytes.
                            b[3] = bufsum(b, 3);
                            BluetoothDeviceService.writeRXCharacteristic(b);

                        }
                        , additional_delay + (long) interval_delay*repetition);

            }
            return true;
        } else {

            return false;
        }
    }

    /**
     * First byte of every frame: 0xA8 marks a read and 0xA9 a write. The receive path treats a
     * packet with any other first byte as text.
     */
    static public final byte BEB_READING_BYTE = ((byte) 0xA8);
    static public final byte BEB_WRITING_BYTE = ((byte) 0xA9);

    /**
     * Float region from 192 up to but not including 2048, which is also the limit of an 11-bit
     * frame address; at 4 bytes per slot that is 464 slots.
     */
    static public final int float_start = 192;
    static public final int float_end = 2048;
    /**
     * From here each address is the previous one plus 4, so declaration order is the memory layout
     * and must match Labelfloat's row order. Iempty at 640 is row (640 - 192) / 4 = 112.
     */
    static public final int Iempty=640;
    static public final int Rtot =Iempty+4;
    static public final int zero_cell_voltage =Rtot+4;
    static public final int full_cell_voltage =zero_cell_voltage+4;
    static public final int warning_cell_voltage = full_cell_voltage + 4;
    static public final int board_type=warning_cell_voltage+4;
    static public final int maintenance_km = board_type + 4;
    static public final int maintenance_second = maintenance_km +4;
    static public final int dac_channel_1 = maintenance_second+4;
    static public final int dac_channel_2 = dac_channel_1 + 4;
    static public final int dac_channel_scale_1 = dac_channel_2+4;
    static public final int dac_channel_scale_2 = dac_channel_scale_1 + 4;
    static public final int dac_channel_offset_1 = dac_channel_scale_2+4;
    static public final int dac_channel_offset_2 = dac_channel_offset_1 + 4;
    static public final int dac_channel_3 = dac_channel_offset_2+4;
    static public final int dac_channel_4 = dac_channel_3 + 4;
    static public final int angle_sin_scale=dac_channel_4+4;
    static public final int angle_cos_scale= angle_sin_scale+4;
    static public final int angle_sin_offset=angle_cos_scale+4;
    static public final int angle_cos_offset=angle_sin_offset+4;
    static public final int sin_degree=angle_cos_offset+4;
    static public final int cos_degree=sin_degree+4;
    static public final int sin_foc=cos_degree+4;
    static public final int cos_foc=sin_foc+4;
    static public final int angle_edge_0= cos_foc+4;
    static public final int angle_edge_1=angle_edge_0+4;
    static public final int angle_edge_2=angle_edge_1+4;
    static public final int angle_edge_3=angle_edge_2+4;
    static public final int angle_edge_4=angle_edge_3+4;
    static public final int angle_edge_5=angle_edge_4+4;
    static public final int angle_edge_6=angle_edge_5+4;
    static public final int angle_edge_7=angle_edge_6+4;
    static public final int angle_adjust_digit=angle_edge_7+4;
    static public final int angle_adjust_analog=angle_adjust_digit+4;
    static public final int angle_now_motor=angle_adjust_analog+4;
    static public final int angle_now_a=angle_now_motor+4;
    static public final int angle_now_d=angle_now_a+4;
    static public final int trapezoidal_speed=angle_now_d+4;
    static public final int enc_digital_start=trapezoidal_speed+4;
    static public final int enc_analog_restart=enc_digital_start+4;
    static public final int degree_per_pulse=enc_analog_restart+4;
    static public final int hall_speed=degree_per_pulse+4;
    static public final int motor_hall_sector_percentage_min=hall_speed+4;
    static public final int force_rotation_degree_pulse=motor_hall_sector_percentage_min+4;
    /**
     * Reserved slot at 816; keeping it holds every following address, and its Labelfloat row, in
     * place.
     */
    static public final int empty_0816_000=force_rotation_degree_pulse+4;



    static public final int baudrate_pas =empty_0816_000+4;
    static public final int baudrate_debug =baudrate_pas+4;
    static public final int baudrate_display =baudrate_debug+4;
    static public final int timer_bitsTime =baudrate_display+4;
    static public final int timer_deadTime =timer_bitsTime+4;
    static public final int timer_offset =timer_deadTime+4;
    static public final int pwm_frequency =timer_offset+4;

    static public final int led_mask =pwm_frequency+4;
    static public final int record_skip =led_mask+4;

    static public final int period_millis_wheel_speed =record_skip+4;
    static public final int timeout_millis_wheel_speed =period_millis_wheel_speed+4;
    static public final int timeout_millis_pedal_speed =timeout_millis_wheel_speed+4;
    static public final int timeout_millis_log =timeout_millis_pedal_speed+4;
    static public final int turn_on_count=timeout_millis_log+4;
    static public final int save_count=turn_on_count+4;
    static public final int cpu_load=save_count+4;
    static public final int output_percentage_limit=cpu_load+4;
    static public final int limiter_frequency=output_percentage_limit+4;
    static public final int ref_filter=limiter_frequency+4;
    static public final int overmodulation_percentage=ref_filter+4;
    static public final int over_speed_start=overmodulation_percentage+4;
    static public final int over_speed_top=over_speed_start+4;


    /**
     * These three slots pack a minimum and a maximum each; getText recognizes the range 908..916
     * and prints both.
     */
    static public final int rec_max_battery_temp=over_speed_top+4;
    static public final int rec_max_mosfet_temp=rec_max_battery_temp+4;
    static public final int rec_max_motor_temp=rec_max_mosfet_temp+4;

    static public final int rec_avg_battery_temp=rec_max_motor_temp+4;
    static public final int rec_avg_mosfet_temp=rec_avg_battery_temp+4;
    static public final int rec_avg_motor_temp=rec_avg_mosfet_temp+4;



    static public final int deflux_speed_start=rec_avg_motor_temp+4;
    static public final int deflux_speed_top=deflux_speed_start+4;
    static public final int autolearning_current=deflux_speed_top+4;
    static public final int overmode_incremental_gain=autolearning_current+4;//0x3b0
    static public final int deflux_incremental_gain=overmode_incremental_gain+4;//0x3b4
    static public final int motor_hall_sector_ramp=deflux_incremental_gain+4;//0x3b8
    static public final int hall_hz_or_exclude_glitch=motor_hall_sector_ramp+4;
    static public final int shift_gear_ratio_lightest_efficiency=hall_hz_or_exclude_glitch+4;
    static public final int shift_gear_ratio_stronger_pedal=shift_gear_ratio_lightest_efficiency+4;
    static public final int countdown=shift_gear_ratio_stronger_pedal+4;
    static public final int periodic_shift_timeout_ms=countdown+4;
    static public final int p_key_function=periodic_shift_timeout_ms+4;
    static public final int m_key_function=p_key_function+4;
    static public final int up_key_function=m_key_function+4;
    static public final int dw_key_function=up_key_function+4;
    static public final int timeout_minute_power_off=dw_key_function+4;
    static public final int timeout_seconds_wheel_speed_legal =timeout_minute_power_off+4;
    static public final int legal_speed_avg_size =timeout_seconds_wheel_speed_legal+4;
    static public final int max_legal_speed =legal_speed_avg_size+4;
    static public final int min_legal_speed =max_legal_speed+4;
    static public final int wheel_speed_thr_max =min_legal_speed+4;
    static public final int wheel_speed_pas_max =wheel_speed_thr_max+4;

    static public final int wheel_speed_thr_target =wheel_speed_pas_max+4;
    static public final int wheel_speed_pas_target =wheel_speed_thr_target+4;
    static public final int wheel_circumference_mm=wheel_speed_pas_target+4;
    static public final int number_of_cells_series=wheel_circumference_mm+4;
    static public final int sector_pas=number_of_cells_series+4;
    static public final int sector_wheel=sector_pas+4;
    static public final int activation_pas=sector_wheel+4;
    static public final int activation_wheel=activation_pas+4;
    static public final int pedal_crown_teeth=activation_wheel+4;
    static public final int motor_crown_teeth=pedal_crown_teeth+4;
    static public final int walk_max_speed=motor_crown_teeth+4;
    static public final int walk_percentage=walk_max_speed+4;
    static public final int pas_onstart_ms_ramp=walk_percentage+4;
    static public final int pas_min_assist=pas_onstart_ms_ramp+4;
    static public final int pas_percentage=pas_min_assist+4;
    static public final int ramp_acceleration=pas_percentage+4;
    static public final int ramp_deceleration=ramp_acceleration+4;
    static public final int percentage_linearization_0=ramp_deceleration+4;
    static public final int percentage_linearization_1=percentage_linearization_0+4;
    static public final int torque_linearization_0=percentage_linearization_1+4;
    static public final int torque_linearization_1=torque_linearization_0+4;
    static public final int percentage_max_0=torque_linearization_1+4;
    static public final int percentage_max_1=percentage_max_0+4;
    static public final int percentage_max_2=percentage_max_1+4;
    static public final int percentage_max_3=percentage_max_2+4;
    static public final int percentage_max_4=percentage_max_3+4;
    static public final int percentage_max_5=percentage_max_4+4;
    static public final int percentage_max_6=percentage_max_5+4;
    static public final int percentage_max_7=percentage_max_6+4;
    static public final int percentage_max_8=percentage_max_7+4;
    static public final int percentage_max_9=percentage_max_8+4;
    static public final int start_preset=percentage_max_9+4;
    static public final int preset_count=start_preset+4;
    static public final int current_preset=preset_count+4;
    static public final int tot_second=current_preset+4;
    static public final int trip_second=tot_second+4;
    static public final int clock=trip_second+4;
    static public final int tot_km=clock+4;
    static public final int trip_km=tot_km+4;
    /**
     * getFloat turns a negative value here into NaN when preset_zero_hide_range is set.
     */
    static public final int range_km=trip_km+4;
    static public final int SOC=range_km+4;
    static public final int battery_temp=SOC+4;//1184
    static public final int mosfet_temp=battery_temp+4;//1188
    static public final int motor_temp=mosfet_temp+4;//1192
    static public final int cpu_temp=motor_temp+4;//1196
    static public final int power_diss=cpu_temp+4;
    static public final int voltage=power_diss+4;
    static public final int motor_speed=voltage+4;
    static public final int motor_current=motor_speed+4;
    static public final int val_wheel_speed=motor_current+4;
    static public final int val_pedal_speed=val_wheel_speed+4;
    static public final int val_efficiency=val_pedal_speed+4;
    static public final int val_watt_hour_km=val_efficiency+4;
    static public final int val_human_power=val_watt_hour_km+4;
    static public final int val_human_torque=val_human_power+4;
    static public final int val_motor_torque=val_human_torque+4;
    static public final int val_battery_current=val_motor_torque+4;
    static public final int val_power_in=val_battery_current+4;
    static public final int val_power_out=val_power_in+4;
    /**
     * avg_, max_ and cc_ each run over the same ten quantities in the same order. getFloat relies
     * on this to find an average's count at index + 20.
     */
    static public final int avg_wheel_speed=val_power_out+4;
    static public final int avg_pedal_speed=avg_wheel_speed+4;
    static public final int avg_efficiency=avg_pedal_speed+4;
    static public final int avg_watt_hour_km=avg_efficiency+4;
    static public final int avg_human_power=avg_watt_hour_km+4;
    static public final int avg_human_torque=avg_human_power+4;
    static public final int avg_motor_torque=avg_human_torque+4;
    static public final int avg_battery_current=avg_motor_torque+4;
    static public final int avg_power_in=avg_battery_current+4;
    static public final int avg_power_out=avg_power_in+4;
    /**
     * Ten maxima, in the same quantity order as the avg_ block before and the cc_ block after.
     */
    static public final int max_wheel_speed=avg_power_out+4;
    static public final int max_pedal_speed=max_wheel_speed+4;
    static public final int max_efficiency=max_pedal_speed+4;
    static public final int max_watt_hour_km=max_efficiency+4;
    static public final int max_human_power=max_watt_hour_km+4;
    static public final int max_human_torque=max_human_power+4;
    static public final int max_motor_torque=max_human_torque+4;
    static public final int max_battery_current=max_motor_torque+4;
    static public final int max_power_in=max_battery_current+4;
    static public final int max_power_out=max_power_in+4;
    /**
     * Counts that getFloat divides the matching avg_ sums by; a count of 0 makes the average show
     * as empty.
     */
    static public final int cc_wheel_speed=max_power_out+4;
    static public final int cc_pedal_speed=cc_wheel_speed+4;
    static public final int cc_efficiency=cc_pedal_speed+4;
    static public final int cc_watt_hour_km=cc_efficiency+4;
    static public final int cc_human_power=cc_watt_hour_km+4;
    static public final int cc_human_torque=cc_human_power+4;
    static public final int cc_motor_torque=cc_human_torque+4;
    static public final int cc_battery_current=cc_motor_torque+4;
    static public final int cc_power_in=cc_battery_current+4;
    static public final int cc_power_out=cc_power_in+4;
    static public final int rng_watt_hour_km=cc_power_out+4;
    static public final int rng_speed_km_h=rng_watt_hour_km+4;

    static public final int v_thr=rng_speed_km_h+4;
    static public final int v_brake=v_thr+4;
    static public final int v_vcc=v_brake+4;

    static public final int PWM_u=v_vcc+4;
    static public final int PWM_v=PWM_u+4;
    static public final int PWM_w=PWM_v+4;
    static public final int i_u=PWM_w+4;
    static public final int i_v=i_u+4;
    static public final int i_w=i_v+4;
    static public final int v_u=i_w+4;
    static public final int v_v=v_u+4;
    static public final int v_w=v_v+4;
    static public final int svm_u=v_w+4;
    static public final int svm_v=svm_u+4;
    static public final int svm_w=svm_v+4;
    static public final int i_alpha=svm_w+4;
    static public final int i_beta=i_alpha+4;
    static public final int v_alpha=i_beta+4;
    static public final int v_beta=v_alpha+4;
    static public final int v_d_limit=v_beta+4;
    static public final int v_q_limit=v_d_limit+4;
    static public final int v_d=v_q_limit+4;
    static public final int v_q=v_d+4;
    static public final int i_d=v_q+4;
    static public final int i_q=i_d+4;
    static public final int i_d_limit=i_q+4;
    static public final int i_q_limit=i_d_limit+4;
    static public final int i_d_ref=i_q_limit+4;
    static public final int i_q_ref=i_d_ref+4;
    static public final int ref_wheel_speed=i_q_ref+4;
    static public final int ref_watt_hour_km=ref_wheel_speed+4;
    static public final int ref_human_power=ref_watt_hour_km+4;
    static public final int ref_human_torque=ref_human_power+4;
    static public final int ref_motor_torque=ref_human_torque+4;
    static public final int ref_power_in=ref_motor_torque+4;
    static public final int ref_power_out=ref_power_in+4;
    static public final int ref_power_diss=ref_power_out+4;
    static public final int ref_battery_current=ref_power_diss+4;
    static public final int ref_voltage=ref_battery_current+4;
    static public final int ref_motor_speed=ref_voltage+4;
    static public final int ref_motor_current=ref_motor_speed+4;
    static public final int ref_motor_current_d=ref_motor_current+4;
    static public final int target_wheel_speed=ref_motor_current_d+4;
    static public final int target_watt_hour_km=target_wheel_speed+4;
    static public final int target_human_power=target_watt_hour_km+4;
    static public final int target_tsn_pid_amp_phase=target_human_power+4;
    static public final int target_motor_torque=target_tsn_pid_amp_phase+4;
    static public final int target_power_in=target_motor_torque+4;
    static public final int target_power_out=target_power_in+4;
    static public final int target_power_diss=target_power_out+4;
    static public final int target_battery_current=target_power_diss+4;
    static public final int target_voltage=target_battery_current+4;
    static public final int target_motor_speed=target_voltage+4;
    static public final int target_motor_current=target_motor_speed+4;
    static public final int target_motor_current_d=target_motor_current+4;
    static public final int peak_wheel_speed=target_motor_current_d+4;
    static public final int peak_watt_hour_km=peak_wheel_speed+4;
    static public final int peak_human_power=peak_watt_hour_km+4;
    static public final int peak_tsn_pid_amp_phase=peak_human_power+4;
    static public final int peak_motor_torque=peak_tsn_pid_amp_phase+4;
    static public final int peak_power_in=peak_motor_torque+4;
    static public final int peak_power_out=peak_power_in+4;
    static public final int peak_power_diss=peak_power_out+4;
    static public final int peak_battery_current=peak_power_diss+4;
    static public final int peak_voltage=peak_battery_current+4;
    static public final int peak_motor_speed=peak_voltage+4;
    static public final int peak_motor_current=peak_motor_speed+4;
    static public final int peak_motor_current_d=peak_motor_current+4;
    static public final int p_wheel_speed=peak_motor_current_d+4;
    static public final int p_watt_hour_km=p_wheel_speed+4;
    static public final int p_human_power=p_watt_hour_km+4;
    static public final int p_human_torque=p_human_power+4;
    static public final int p_motor_torque=p_human_torque+4;
    static public final int p_power_in=p_motor_torque+4;
    static public final int p_power_out=p_power_in+4;
    static public final int p_power_diss=p_power_out+4; //1684
    static public final int p_battery_current=p_power_diss+4;
    static public final int p_voltage=p_battery_current+4;
    static public final int p_motor_speed=p_voltage+4;
    static public final int p_motor_current=p_motor_speed+4; //1700
    static public final int i_wheel_speed=p_motor_current+4;
    static public final int i_watt_hour_km=i_wheel_speed+4;
    static public final int i_human_power=i_watt_hour_km+4;
    static public final int i_human_torque=i_human_power+4;
    static public final int i_motor_torque=i_human_torque+4;
    static public final int i_power_in=i_motor_torque+4;
    static public final int i_power_out=i_power_in+4;
    static public final int i_power_diss=i_power_out+4;
    static public final int i_battery_current=i_power_diss+4;
    static public final int i_voltage=i_battery_current+4;
    static public final int i_motor_speed=i_voltage+4;
    static public final int i_motor_current=i_motor_speed+4; //1748
    static public final int f_wheel_speed=i_motor_current+4;
    static public final int f_watt_hour_km=f_wheel_speed+4;
    static public final int f_human_power=f_watt_hour_km+4;
    static public final int f_human_torque=f_human_power+4;
    static public final int f_motor_torque=f_human_torque+4;
    static public final int f_power_in=f_motor_torque+4;
    static public final int f_power_out=f_power_in+4;
    static public final int f_power_diss=f_power_out+4;
    static public final int f_battery_current=f_power_diss+4;
    static public final int f_voltage=f_battery_current+4;
    static public final int f_motor_speed=f_voltage+4;
    static public final int f_motor_current=f_motor_speed+4;
    static public final int f_pedal_speed=f_motor_current+4;
    static public final int f_efficiency=f_pedal_speed+4;
    static public final int design_battery_capacity=f_efficiency+4;
    static public final int max_battery_capacity=design_battery_capacity+4;
    static public final int res_battery_capacity=max_battery_capacity+4;
    static public final int SOH=res_battery_capacity+4;
    /**
     * Base of 17 cell voltages at voltage_cell + 4k, followed by three tsn gains. None of these 20
     * slots has a constant of its own, and Labelfloat names each one row by row.
     */
    static public final int voltage_cell=SOH+4;

    // after 17 cell voltages and 3 tsn gains
    static public final int cycle_battery_count=voltage_cell+80;
    static public final int motor_hall_sector_unlock=cycle_battery_count+4;
    static public final int tsn_min_human_power=motor_hall_sector_unlock+4;
    static public final int timeout_millis_tsn_min_percentage=tsn_min_human_power+4;
    static public final int tsn_min_amp=timeout_millis_tsn_min_percentage+4;
    static public final int tsn_gain_to_nm=tsn_min_amp+4;
    static public final int tsn_gain_ramp_acceleration=tsn_gain_to_nm+4;
    static public final int tsn_gain_ramp_deceleration=tsn_gain_ramp_acceleration+4;

    static public final int tsn_human_amplification_filter=tsn_gain_ramp_deceleration+4;//1936
    static public final int pas_gain_ramp_acceleration=tsn_human_amplification_filter+4;
    static public final int pas_gain_ramp_deceleration=pas_gain_ramp_acceleration+4;
    static public final int thr_gain_ramp_acceleration=pas_gain_ramp_deceleration+4;
    static public final int thr_gain_ramp_deceleration=thr_gain_ramp_acceleration+4;
    static public final int tsn_power_activation=thr_gain_ramp_deceleration+4;
    static public final int tsn_natural_amp_gain=tsn_power_activation+4;
    static public final int tsn_power_deactivation=tsn_natural_amp_gain+4;
    static public final int tsn_min_amp_speed=tsn_power_deactivation+4;

    static public final int sensorless_start_rpm_Stall=tsn_min_amp_speed+4;
    static public final int sensorless_stop_rpm_Stall_decrement =sensorless_start_rpm_Stall+4;
    static public final int sensorless_Rs =sensorless_stop_rpm_Stall_decrement+4;
    static public final int sensorless_Ls =sensorless_Rs+4;
    static public final int SMO_Gain_HALL_Smooth_Gain =sensorless_Ls+4;
    static public final int SMO_Pole_HALL_Smooth_Width =SMO_Gain_HALL_Smooth_Gain + 4;
    static public final int sensorless_kp =SMO_Pole_HALL_Smooth_Width+4;
    static public final int sensorless_ki =sensorless_kp +4;
    static public final int i_alpha_beta_gain=sensorless_ki+4;
    static public final int ka=i_alpha_beta_gain+4;
    static public final int angle_error_tolerance=ka+4;
    static public final int angle_adjust_sensorless=angle_error_tolerance+4;
    static public final int sensorless_error_filter=angle_adjust_sensorless+4;
    static public final int legal_gain_avg_size=sensorless_error_filter+4;

    static public final int bench_bit_per_ampere= legal_gain_avg_size+4;
    static public final int end_bit= bench_bit_per_ampere+4;
    static public final int start_bit= end_bit+4;
    static public final int end_ref_Nm= start_bit+4;
    /**
     * Ends at 2044, the last slot before float_end, so the float chain fills the region exactly.
     */
    static public final int bench_print_type= end_ref_Nm+4;


    /**
     * The 140 text bytes run from 52 to float_start, matching Schar's length. Byte addresses below
     * 52 are the flag memory when seen through frames.
     */
    static public final int string_start = 52;
    static public final int string_end = float_start;
    /**
     * Flag addresses start at 0x1000 (4096), above every byte address (all below 2048), so one int
     * can name either kind. & 0xfff strips the offset to index Sbit.
     */
    static public final int bit_start=0x1000;
    /**
     * End is exclusive: 416 flags, matching Sbit and Labelbit.
     */
    static public final int bit_end=bit_start+416;
    /**
     * Each flag is the previous plus one, so declaration order is the bit layout and must match
     * Labelbit's order; invalid_settings is bit 0 of byte 0.
     */
    static public final int invalid_settings = bit_start;
    static public final int twi_eeprom_error = invalid_settings+1;
    static public final int twi_dac_error = twi_eeprom_error+1;
    static public final int adc_abnormal = twi_dac_error+1;
    static public final int bluetooth = adc_abnormal+1;
    static public final int bms_battery_error = bluetooth+1;
    static public final int torque_sensor = bms_battery_error+1;
    static public final int math_error = torque_sensor+1;
    static public final int maintenance_info = math_error+1;
    static public final int high_voltage = maintenance_info+1;
    static public final int low_voltage = high_voltage+1;
    static public final int motor_hall_error = low_voltage+1;
    static public final int motor_high_current = motor_hall_error+1;
    static public final int automatic_rear_shift_error = motor_high_current+1;
    static public final int high_motor_temp = automatic_rear_shift_error+1;
    static public final int high_drive_temp = high_motor_temp+1;
    static public final int high_battery_temp = high_drive_temp+1;
    static public final int unreadable_motor_temp = high_battery_temp+1;
    static public final int unreadable_drive_temp = unreadable_motor_temp+1;
    static public final int unreadable_battery_temp = unreadable_drive_temp+1;
    static public final int unreadable_torque_sensor = unreadable_battery_temp+1;
    static public final int unreadable_wheel_sensor = unreadable_torque_sensor+1;
    static public final int unreadable_throttle = unreadable_wheel_sensor+1;
    static public final int unreadable_brakes = unreadable_throttle+1;
    static public final int invalid_limiter = unreadable_brakes+1;
    static public final int stall_error = invalid_limiter+1;
    static public final int uart_timeout = stall_error+1;
    static public final int uart_error = uart_timeout+1;
    static public final int asi_error = uart_error+1;
    static public final int authentication_error = asi_error+1;
    static public final int system_locked = authentication_error+1;
    static public final int system_unlocked = system_locked+1;
    static public final int current_led = system_unlocked+1;
    static public final int current_lock = current_led+1;
    static public final int current_race = current_lock+1;
    static public final int current_brake = current_race+1;
    static public final int current_walk = current_brake+1;
    static public final int current_pas = current_walk+1;
    static public final int current_tsn = current_pas+1;
    static public final int current_thr = current_tsn+1;
    static public final int is_available_led = current_thr+1;
    static public final int is_available_lock = is_available_led+1;
    static public final int is_available_race = is_available_lock+1;
    static public final int is_available_brake = is_available_race+1;
    static public final int is_available_walk = is_available_brake+1;
    static public final int is_available_pas = is_available_walk+1;
    static public final int is_available_tsn = is_available_pas+1;
    static public final int is_available_thr = is_available_tsn+1;
    static public final int tsn_1 = is_available_thr+1;
    static public final int tsn_2 = tsn_1+1;
    static public final int tsn_1_polarity = tsn_2+1;
    static public final int tsn_2_polarity = tsn_1_polarity+1;
    static public final int tsn_amplify_human_power = tsn_2_polarity+1;
    static public final int tsn_calibration = tsn_amplify_human_power+1;
    static public final int tsn_sector_ramp = tsn_calibration+1;
    static public final int pas_gain_from_preset = tsn_sector_ramp+1;
    static public final int pas_1 = pas_gain_from_preset+1;
    static public final int pas_2 = pas_1+1;
    static public final int pas_absolute = pas_2+1;
    static public final int pas_direction = pas_absolute+1;
    static public final int pas_from_motor = pas_direction+1;
    static public final int pas_external = pas_from_motor+1;
    static public final int encoder_always_analog = pas_external+1;
    static public final int encoder_auto_select = encoder_always_analog+1;
    static public final int encoder_reverse_cos_sin = encoder_auto_select+1;
    static public final int encoder_hall_check = encoder_reverse_cos_sin+1;
    static public final int encoder_hall_direction = encoder_hall_check+1;
    static public final int encoder_hall_enable_direction = encoder_hall_direction+1;
    static public final int autolearning = encoder_hall_enable_direction+1;
    static public final int encoder_module_correction = autolearning+1;
    static public final int automatic_rear_shift = encoder_module_correction+1;
    static public final int move_autolearning = automatic_rear_shift+1;
    static public final int thermal_phase_limit = move_autolearning+1;
    static public final int thermal_pdiss_limit = thermal_phase_limit+1;
    static public final int threshold_by_currents = thermal_pdiss_limit+1;
    static public final int threshold_by_bits = threshold_by_currents+1;
    static public final int threshold_by_undervoltage = threshold_by_bits+1;
    static public final int adc_abnormal_control = threshold_by_undervoltage+1;
    static public final int channel_enabled = adc_abnormal_control+1;
    static public final int channel_feedback = channel_enabled+1;
    static public final int write_to_flash = channel_feedback+1;
    static public final int write_to_eeprom = write_to_flash+1;
    static public final int restore_flash = write_to_eeprom+1;
    static public final int restore_default = restore_flash+1;
    static public final int system_restart = restore_default+1;
    static public final int print_settings = system_restart+1;
    static public final int print_report = print_settings+1;
    static public final int recording_data = print_report+1;
    static public final int calibration_reverse_currents = recording_data+1;
    static public final int calibrated_check_currents = calibration_reverse_currents+1;
    static public final int current_continuous_offset = calibrated_check_currents+1;
    static public final int calibration_u = current_continuous_offset+1;
    static public final int calibration_v = calibration_u+1;
    static public final int calibration_w = calibration_v+1;
    static public final int current_u_polarity = calibration_w+1;
    static public final int current_v_polarity = current_u_polarity+1;
    static public final int current_w_polarity = current_v_polarity+1;
    static public final int current_u_calculated = current_w_polarity+1;
    static public final int current_v_calculated = current_u_calculated+1;
    static public final int current_w_calculated = current_v_calculated+1;
    static public final int disable_bench_release = current_w_calculated+1;
    static public final int print_scope = disable_bench_release+1;
    static public final int set_default_settings = print_scope+1;
    static public final int restore_default_settings = set_default_settings+1;
    static public final int user_slower_ratio = restore_default_settings+1;
    static public final int user_faster_ratio = user_slower_ratio+1;
    static public final int motor_enabled = user_faster_ratio+1;
    static public final int motor_running = motor_enabled+1;
    static public final int mosfet_drive_polarity = motor_running+1;
    static public final int use_debug_dac = mosfet_drive_polarity+1;
    static public final int write_advance = use_debug_dac+1;
    static public final int autenticated = write_advance+1;
    static public final int write_protected = autenticated+1;
    static public final int button_on_bus_selector = write_protected+1;
    static public final int use_sensorless = button_on_bus_selector+1;
    static public final int phase_swap = use_sensorless+1;
    static public final int speed_limitation = phase_swap+1;
    static public final int wait_motor_stop = speed_limitation+1;
    static public final int oem_unlock = wait_motor_stop+1;
    static public final int report_enabled = oem_unlock+1;
    /**
     * Placed at bit 120 explicitly, which equals report_enabled + 1, so the chain has no gap.
     */
    static public final int view_distance_tot = bit_start+120;
    static public final int view_distance = view_distance_tot+1;
    static public final int view_time = view_distance+1;
    static public final int view_time_tot = view_time+1;
    static public final int view_clock = view_time_tot+1;
    static public final int view_pedal_speed = view_clock+1;
    static public final int view_watt_hour_km = view_pedal_speed+1;
    static public final int view_range = view_watt_hour_km+1;
    static public final int view_human_torque = view_range+1;
    static public final int view_motor_torque = view_human_torque+1;
    static public final int view_efficiency = view_motor_torque+1;
    static public final int view_power_in = view_efficiency+1;
    static public final int view_power_out = view_power_in+1;
    static public final int view_power_diss = view_power_out+1;
    static public final int view_human_power = view_power_diss+1;
    static public final int view_voltage = view_human_power+1;
    static public final int view_battery_current = view_voltage+1;
    static public final int view_motor_speed = view_battery_current+1;
    static public final int view_motor_current = view_motor_speed+1;
    static public final int view_thermal = view_motor_current+1;
    static public final int statistics_distance_tot = view_thermal+1;
    static public final int statistics_distance = statistics_distance_tot+1;
    static public final int statistics_time = statistics_distance+1;
    static public final int statistics_time_tot = statistics_time+1;
    static public final int statistics_wheel_speed = statistics_time_tot+1;
    static public final int statistics_pedal_speed = statistics_wheel_speed+1;
    static public final int statistics_watt_hour_km = statistics_pedal_speed+1;
    static public final int statistics_range = statistics_watt_hour_km+1;
    static public final int statistics_human_torque = statistics_range+1;
    static public final int statistics_motor_torque = statistics_human_torque+1;
    static public final int statistics_efficiency = statistics_motor_torque+1;
    static public final int statistics_power_in = statistics_efficiency+1;
    static public final int statistics_power_out = statistics_power_in+1;
    static public final int statistics_power_diss = statistics_power_out+1;
    static public final int statistics_human_power = statistics_power_diss+1;
    static public final int statistics_voltage = statistics_human_power+1;
    static public final int statistics_battery_current = statistics_voltage+1;
    static public final int statistics_motor_speed = statistics_battery_current+1;
    static public final int statistics_motor_current = statistics_motor_speed+1;
    static public final int statistics_thermal = statistics_motor_current+1;
    static public final int enable_distance_tot = statistics_thermal+1;
    static public final int enable_distance = enable_distance_tot+1;
    static public final int enable_time = enable_distance+1;
    static public final int enable_time_tot = enable_time+1;
    static public final int enable_clock = enable_time_tot+1;
    static public final int enable_wheel_speed = enable_clock+1;
    static public final int enable_pedal_speed = enable_wheel_speed+1;
    static public final int enable_watt_hour_km = enable_pedal_speed+1;
    static public final int enable_range = enable_watt_hour_km+1;
    static public final int enable_human_torque = enable_range+1;
    static public final int enable_motor_torque = enable_human_torque+1;
    static public final int enable_efficiency = enable_motor_torque+1;
    static public final int enable_power_in = enable_efficiency+1;
    static public final int enable_power_out = enable_power_in+1;
    static public final int enable_power_diss = enable_power_out+1;
    static public final int enable_human_power = enable_power_diss+1;
    static public final int enable_voltage = enable_human_power+1;
    static public final int enable_battery_current = enable_voltage+1;
    static public final int enable_motor_speed = enable_battery_current+1;
    static public final int enable_motor_current = enable_motor_speed+1;
    static public final int enable_thermal = enable_motor_current+1;
    static public final int enable_thermal_history = enable_thermal+1;
    /**
     * The empty_ names carry their bit index (182 here) and reserve bits so that later flags keep
     * their positions.
     */
    static public final int empty_0022_182 = enable_thermal_history+1;
    static public final int empty_0022_183 = empty_0022_182+1;
    static public final int shift_gear_ratio_lightest = empty_0022_183+1;
    static public final int shift_gear_ratio_stronger = shift_gear_ratio_lightest+1;
    static public final int visual_orientation = shift_gear_ratio_stronger+1;
    /**
     * Bit 187, read by getFloat and getUnit to switch between metric values and units and
     * mile-based ones.
     */
    static public final int unit_of_measure = visual_orientation+1;
    static public final int send_fast_mode = unit_of_measure+1;
    static public final int send_full_mode = send_fast_mode+1;
    /**
     * Bit 190, which getFloat checks before hiding a negative range_km.
     */
    static public final int preset_zero_hide_range = send_full_mode+1;
    static public final int battery_36volt_limits_250power = preset_zero_hide_range+1;
    static public final int enable_crown = battery_36volt_limits_250power+1;
    static public final int enable_wheel_diameter = enable_crown+1;
    static public final int enable_battery_series = enable_wheel_diameter+1;
    static public final int enable_battery_wh = enable_battery_series+1;
    static public final int enable_display_edit = enable_battery_wh+1;
    static public final int enable_ramps = enable_display_edit+1;
    static public final int enable_push_and_go = enable_ramps+1;
    static public final int enable_curve = enable_push_and_go+1;
    static public final int enable_preset_edit = enable_curve+1;
    static public final int enable_preset_number = enable_preset_edit+1;
    static public final int enable_walk_edit = enable_preset_number+1;
    static public final int enable_wheel_speed_edit = enable_walk_edit+1;
    static public final int enable_watt_hour_km_edit = enable_wheel_speed_edit+1;
    static public final int enable_human_power_edit = enable_watt_hour_km_edit+1;
    static public final int enable_tsn_pid_amp_phase_edit = enable_human_power_edit+1;
    static public final int enable_motor_torque_edit = enable_tsn_pid_amp_phase_edit+1;
    static public final int enable_power_in_edit = enable_motor_torque_edit+1;
    static public final int enable_power_out_edit = enable_power_in_edit+1;
    static public final int enable_power_diss_edit = enable_power_out_edit+1;
    static public final int enable_battery_current_edit = enable_power_diss_edit+1;
    static public final int enable_voltage_edit = enable_battery_current_edit+1;
    static public final int enable_motor_speed_edit = enable_voltage_edit+1;
    static public final int enable_motor_current_edit = enable_motor_speed_edit+1;
    static public final int enable_thr_speed_edit = enable_motor_current_edit+1;
    static public final int enable_pas_speed_edit = enable_thr_speed_edit+1;
    static public final int enable_nation = enable_pas_speed_edit+1;
    static public final int enable_cardio = enable_nation+1;
    static public final int enable_tsn_calibration = enable_cardio+1;
    static public final int enable_statistics = enable_tsn_calibration+1;
    static public final int enable_rec_button = enable_statistics+1;
    static public final int enable_six_views = enable_rec_button+1;
    static public final int enable_update = enable_six_views+1;
    static public final int enable_boost = enable_update+1;
    static public final int enable_app_style = enable_boost+1;
    static public final int enable_boost_type2 = enable_app_style+1;
    static public final int empty_0028_227 = enable_boost_type2+1;
    static public final int empty_0028_228 = empty_0028_227+1;
    static public final int empty_0028_229 = empty_0028_228+1;
    static public final int empty_0028_230 = empty_0028_229+1;
    static public final int empty_0028_231 = empty_0028_230+1;
    static public final int power_calc_with_3_sum = empty_0028_231+1;
    static public final int outpul_limit_only_top = power_calc_with_3_sum+1;
    static public final int outpul_limit_only_base = outpul_limit_only_top+1;
    static public final int lock_debug_port = outpul_limit_only_base+1;
    static public final int race_always_on = lock_debug_port+1;
    static public final int wheel_legal_timeout = race_always_on+1;
    static public final int external_pas_gnd_pin=wheel_legal_timeout+1;
    static public final int external_pas_vcc_pin=external_pas_gnd_pin+1;
    static public final int use_one_ntc_sensor=external_pas_vcc_pin+1;

    static public final int dq_direct_control=use_one_ntc_sensor+1;
    static public final int reset_statistics=dq_direct_control+1;
    static public final int braking_bench_mode=reset_statistics+1;

    static public final int deflux_auto_off_in_48volt=braking_bench_mode+1;
    static public final int enable_hx711=deflux_auto_off_in_48volt+1;
    static public final int uart2_porta_power_battery=enable_hx711+1;
    static public final int uart3_porta_power_battery=uart2_porta_power_battery+1;
    static public final int uart1_swap_tx_rx=uart3_porta_power_battery+1;
    static public final int uart2_swap_tx_rx=uart1_swap_tx_rx+1;
    static public final int uart3_swap_tx_rx=uart2_swap_tx_rx+1;
    static public final int precise_range_calc=uart3_swap_tx_rx+1;
    static public final int nonlinear_charge_curve=precise_range_calc+1;
    static public final int disable_motor_ntc_1=nonlinear_charge_curve+1;
    static public final int disable_motor_ntc_2=disable_motor_ntc_1+1;
    static public final int sensorless_running=disable_motor_ntc_2+1;


    static public final int race_enabler_watt_hour_km=sensorless_running+1;
    static public final int race_enabler_motor_torque=race_enabler_watt_hour_km+1;
    static public final int race_enabler_power_in=race_enabler_motor_torque+1;
    static public final int race_enabler_power_out=race_enabler_power_in+1;
    static public final int race_enabler_battery_current=race_enabler_power_out+1;
    static public final int race_enabler_voltage=race_enabler_battery_current+1;
    static public final int race_enabler_thr_speed=race_enabler_voltage+1;
    static public final int race_enabler_pas_speed=race_enabler_thr_speed+1;

    static public final int race_custom_watt_hour_km=race_enabler_pas_speed+1;
    static public final int race_custom_motor_torque=race_custom_watt_hour_km+1;
    static public final int race_custom_power_in=race_custom_motor_torque+1;
    static public final int race_custom_power_out=race_custom_power_in+1;
    static public final int race_custom_battery_current=race_custom_power_out+1;
    static public final int race_custom_voltage=race_custom_battery_current+1;
    static public final int race_custom_thr_speed=race_custom_voltage+1;
    static public final int race_custom_pas_speed=race_custom_thr_speed+1;

    static public final int pas_to_motor_follow_rotation=race_custom_pas_speed+1;
    static public final int brake_motor_when_stopped=pas_to_motor_follow_rotation+1;
    static public final int wheel_from_cadence=brake_motor_when_stopped+1;
    static public final int brake_sensor_open_mosfets=wheel_from_cadence+1;

    static public final int smoother_phase_voltage=brake_sensor_open_mosfets+1;
    static public final int pedal_continuos_ramp_off=smoother_phase_voltage+1;
    static public final int wheel_increase_pedal_timeout=pedal_continuos_ramp_off+1;

    static public final int xyz_calibration=wheel_increase_pedal_timeout+1;
    static public final int xyz_QMI8658C=xyz_calibration+1;
    static public final int xyz_LIS2DH12=xyz_QMI8658C+1;
    static public final int empty_0035_282 = xyz_LIS2DH12+1;
    static public final int empty_0035_283 = empty_0035_282+1;
    static public final int empty_0035_284 = empty_0035_283+1;
    static public final int xyz_reverse_x = empty_0035_284+1;
    static public final int xyz_reverse_y = xyz_reverse_x+1;
    static public final int xyz_reverse_z = xyz_reverse_y+1;
    static public final int fast_standard_kit = xyz_reverse_z+1;
    static public final int fast_superHero_kit = fast_standard_kit+1;
    static public final int fast_OEMspeciale_kit = fast_superHero_kit+1;
    static public final int fast_OEMcorsa_kit = fast_OEMspeciale_kit+1;
    static public final int empty_0036_292 = fast_OEMcorsa_kit+1;
    static public final int empty_0036_293 = empty_0036_292+1;
    static public final int empty_0036_294 = empty_0036_293+1;
    static public final int empty_0036_295 = empty_0036_294+1;
    static public final int reset_steps_with_hall_abnormal = empty_0036_295+1;
    static public final int show_hall_abnormal_error = reset_steps_with_hall_abnormal+1;
    static public final int use_tsn_PID=show_hall_abnormal_error+1;

    static public final int PID_tsn_integrative_limit=use_tsn_PID+1;
    static public final int PID_tsn_derivative_limit=PID_tsn_integrative_limit+1;

    static public final int bypass_pedal_hall_tollerance=PID_tsn_derivative_limit+1;
    static public final int preset_adjust_tsn_gain=bypass_pedal_hall_tollerance+1;
    static public final int restart_unlock_often=preset_adjust_tsn_gain+1;
    static public final int race_onstart_on=restart_unlock_often+1;
    static public final int race_onstart_off=race_onstart_on+1;
    static public final int auto_lock_onstart=race_onstart_off+1;
    static public final int countdown_meters_stop=auto_lock_onstart+1;

    static public final int countdown_trip_seconds_stop=countdown_meters_stop+1;
    static public final int countdown_tot_seconds_stop=countdown_trip_seconds_stop+1;

    static public final int boost_starting=countdown_tot_seconds_stop+1;
    static public final int boost_ending=boost_starting+1;
    static public final int sensorless_speeeed_type=boost_ending+1;
    static public final int sensorless_status_in_led=sensorless_speeeed_type+1;

    static public final int display_boost_info=sensorless_status_in_led+1;
    static public final int empty_0039_315 = display_boost_info+1;
    static public final int empty_0039_316 = empty_0039_315+1;
    static public final int empty_0039_317 = empty_0039_316+1;
    static public final int empty_0039_318 = empty_0039_317+1;
    static public final int empty_0039_319 = empty_0039_318+1;


    static public final int drive_svm_mode=empty_0039_319+1;
    static public final int empty_0040_321 = drive_svm_mode+1;
    static public final int empty_0040_322 = empty_0040_321+1;
    static public final int empty_0040_323 = empty_0040_322+1;
    static public final int empty_0040_324 = empty_0040_323+1;
    static public final int empty_0040_325 = empty_0040_324+1;
    static public final int empty_0040_326 = empty_0040_325+1;
    static public final int empty_0040_327 = empty_0040_326+1;
    static public final int empty_0041_328 = empty_0040_327+1;
    static public final int empty_0041_329 = empty_0041_328+1;
    static public final int empty_0041_330 = empty_0041_329+1;
    static public final int empty_0041_331 = empty_0041_330+1;
    static public final int empty_0041_332 = empty_0041_331+1;
    static public final int empty_0041_333 = empty_0041_332+1;
    static public final int empty_0041_334 = empty_0041_333+1;
    static public final int empty_0041_335 = empty_0041_334+1;


    static public final int flag_limit_wheel_speed=empty_0041_335+1;
    static public final int flag_limit_watt_hour_km=flag_limit_wheel_speed+1;
    static public final int flag_limit_human_power=flag_limit_watt_hour_km+1;
    static public final int flag_limit_motor_rms_phase=flag_limit_human_power+1;
    static public final int flag_limit_motor_torque=flag_limit_motor_rms_phase+1;
    static public final int flag_limit_power_in=flag_limit_motor_torque+1;
    static public final int flag_limit_power_out=flag_limit_power_in+1;
    static public final int flag_limit_power_diss=flag_limit_power_out+1;
    static public final int flag_limit_battery_current=flag_limit_power_diss+1;
    static public final int flag_limit_voltage=flag_limit_battery_current+1;
    static public final int flag_limit_motor_speed=flag_limit_voltage+1;
    static public final int flag_limit_motor_current=flag_limit_motor_speed+1;
    static public final int flag_calibration_running=flag_limit_motor_current+1;
    static public final int flag_calibration_stopped=flag_calibration_running+1;
    static public final int empty_0043_350 = flag_calibration_stopped+1;
    static public final int endurance_debug=empty_0043_350+1;

    /**
     * Bits 352 onward, one flag per name through PX11.
     */
    static public final int PA0_TSN1_vs_HALL_COS=endurance_debug+1;
    static public final int PA1_TSN2_vs_THR=PA0_TSN1_vs_HALL_COS+1;
    static public final int PA2_LPUART1_RX_vs_BRAKE=PA1_TSN2_vs_THR+1;
    static public final int PA3_LPUART1_TX_vs_VCC=PA2_LPUART1_RX_vs_BRAKE+1;
    static public final int PA4_AMP_V_vs_DAC1=PA3_LPUART1_TX_vs_VCC+1;
    static public final int PA5_AMP_M_vs_DAC2=PA4_AMP_V_vs_DAC1+1;
    static public final int PA6_AMP_U_vs_VOLT=PA5_AMP_M_vs_DAC2+1;
    static public final int PA7_HALL_COS_vs_TEMPC=PA6_AMP_U_vs_VOLT+1;
    static public final int PA8_TIM_CH1=PA7_HALL_COS_vs_TEMPC+1;
    static public final int PA9_TIM_CH2=PA8_TIM_CH1+1;
    static public final int PA10_TIM_CH3=PA9_TIM_CH2+1;
    static public final int PA11_CAN_RX=PA10_TIM_CH3+1;
    static public final int PA12_CAN_TX=PA11_CAN_RX+1;
    static public final int PA13_SWDIO=PA12_CAN_TX+1;
    static public final int PA14_SWCLK=PA13_SWDIO+1;
    static public final int PA15_HALLB=PA14_SWCLK+1;
    static public final int PB0_TEMPM12_vs_TSN1=PA15_HALLB+1;
    static public final int PB1_HALL_SIN_vs_TSN2=PB0_TEMPM12_vs_TSN1+1;
    static public final int PB2_WHEEL_vs_HALLC=PB1_HALL_SIN_vs_TSN2+1;
    static public final int PB3_HALLA=PB2_WHEEL_vs_HALLC+1;
    static public final int PB4_PAS2=PB3_HALLA+1;
    static public final int PB5_PAS1=PB4_PAS2+1;
    static public final int PB6_USART1_TX=PB5_PAS1+1;
    static public final int PB7_USART1_RX=PB6_USART1_TX+1;
    static public final int PB8_I2C_SCL=PB7_USART1_RX+1;
    static public final int PB9_I2C_SDA=PB8_I2C_SCL+1;
    static public final int PB10_HALLC_vs_LPUART1_RX=PB9_I2C_SDA+1;
    static public final int PB11_EMPTY_vs_LPUART1_TX=PB10_HALLC_vs_LPUART1_RX+1;
    static public final int PB12_CHECKM=PB11_EMPTY_vs_LPUART1_TX+1;
    static public final int PB13_TIM_CH1N=PB12_CHECKM+1;
    static public final int PB14_TIM_CH2N=PB13_TIM_CH1N+1;
    static public final int PB15_TIM_CH3N=PB14_TIM_CH2N+1;
    static public final int PC0_VOLT_vs_AMP_U=PB15_TIM_CH3N+1;
    static public final int PC1_THR_vs_AMP_V=PC0_VOLT_vs_AMP_U+1;
    static public final int PC2_TEMPM1_vs_AMP_M=PC1_THR_vs_AMP_V+1;
    static public final int PC3_TEMPC_vs_HALL_SIN=PC2_TEMPM1_vs_AMP_M+1;
    static public final int PC4_VCC_vs_TEMPM1=PC3_TEMPC_vs_HALL_SIN+1;
    static public final int PC5_BRAKE_vs_TEMPM2=PC4_VCC_vs_TEMPM1+1;
    static public final int PC6_EMPTY_vs_WHEEL=PC5_BRAKE_vs_TEMPM2+1;
    static public final int PC7_LEDB=PC6_EMPTY_vs_WHEEL+1;
    static public final int PC8_LEDR=PC7_LEDB+1;
    static public final int PC9_LEDG=PC8_LEDR+1;
    static public final int PC10_USART3_TX=PC9_LEDG+1;
    static public final int PC11_USART3_RX=PC10_USART3_TX+1;
    static public final int PC12_LIGHT2=PC11_USART3_RX+1;
    static public final int PC13_BUS_D_vs_HALL_SELECT=PC12_LIGHT2+1;
    static public final int PC14_BUS_B_vs_CHECKM=PC13_BUS_D_vs_HALL_SELECT+1;
    static public final int PC15_BUS_P_vs_CHECKP=PC14_BUS_B_vs_CHECKM+1;
    static public final int PX0=PC15_BUS_P_vs_CHECKP+1;
    static public final int PD2_LIGHT1=PX0+1;
    static public final int PH0_MOTORM=PD2_LIGHT1+1;
    static public final int PH1_MOTORP=PH0_MOTORM+1;
    static public final int PH3_BOOT=PH1_MOTORP+1;
    static public final int PX1=PH3_BOOT+1;
    static public final int PX2=PX1+1;
    static public final int PX3=PX2+1;
    static public final int PX4=PX3+1;
    static public final int PX5=PX4+1;
    static public final int PX6=PX5+1;
    static public final int PX7=PX6+1;
    static public final int PX8=PX7+1;
    static public final int PX9=PX8+1;
    static public final int PX10=PX9+1;
    /**
     * Bit 415, the last index before bit_end.
     */
    static public final int PX11=PX10+1;

    /**
     * Text layout: six 20-byte fields at 52, 72, 92, 112, 132 and 152, then two 10-byte pins at
     * 172 and 182, ending at 192 = string_end. This is why getText copies 20 bytes before
     * dynamic_pin_10 and 10 bytes after.
     */
    static public final int firmware_date_20=string_start;
    static public final int manufacture_date_20=firmware_date_20+20;
    static public final int battery_manufacture_date_20=manufacture_date_20+20;
    static public final int first_firmware_note_20=battery_manufacture_date_20+20;
    static public final int current_firmware_note_20=first_firmware_note_20+20;
    static public final int name_20=current_firmware_note_20+20;
    static public final int dynamic_pin_10=name_20+20;
    static public final int static_pin_10=dynamic_pin_10+10;


    /**
     * Vibrator service cached by the first vibrate(Activity) call and reused by both overloads.
     */
    private static Vibrator vibrator;

    private static final long vibrateMillis = 100;
    /**
     * Looks the service up only while none is cached, so later calls ignore the activity passed.
     */
    static public void vibrate(Activity activity) {
        if (vibrator==null)
            vibrator =
                    (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Newer platforms take a VibrationEffect, a one-shot of vibrateMillis at the default
            // amplitude; older ones take the plain duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(vibrateMillis);
        }
    }
    /**
     * Does nothing until vibrate(Activity) has cached the service at least once.
     */
    static public void vibrate() {
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateMillis, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(vibrateMillis);
        }
    }

    /**
     * Tracks the latest request, so a KeepScreenOn during ReleaseScreen's 15-second wait cancels
     * the release.
     */
    private static boolean keep_screen_on=false;
    /**
     * Sets the flag before adding the window flag so that a pending ReleaseScreen callback sees
     * it.
     */
    static public void KeepScreenOn(Activity activity) {
        keep_screen_on=true;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Clears the keep-on flag only after 15 seconds, and only if no KeepScreenOn came in between:
     * release at 0 s and keep at 5 s leaves the screen on.
     */
    static public void ReleaseScreen(Activity activity) {
        keep_screen_on=false;

        // As with the frame writers, this Handler needs the calling thread's Looper, and the
        // activity stays referenced until the callback runs.
        new Handler().postDelayed(()->{
            if(!keep_screen_on)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        },15000);
    }

    /**
     * Avoids repeating the manufacturer: manufacturer "maker" with model "maker m1" gives "Maker
     * m1", while model "x1" gives "Maker x1". The test ignores case.
     */
    static public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * From Build.VERSION_CODES.M on, BatteryManager.isCharging answers directly; before that the
     * status comes from the sticky battery broadcast.
     */
    public static boolean isCharging(Context context) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            android.os.BatteryManager bm = (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return bm.isCharging();
        }
        else{
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver only returns the last sticky battery intent; no receiver
            // stays registered.
            Intent batteryStatus = context.registerReceiver(null, iFilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, as does one currently charging.
            return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        }
    }
    /**
     * Battery level in percent, read from BatteryManager's capacity property.
     */
    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
    /**
     * Uppercases only the first character and leaves the rest as given; null or empty input gives
     * "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public static int heartRate;

    /**
     * Shows a short toast through last_context's application context. Any exception, such as a
     * null last_context, is caught and logged instead of reaching the caller.
     */
    public static void showMessage( String msg){
        try {


            Toast.makeText(last_context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Log.w("showMessage", "Fail to show: "+msg);
            e.printStackTrace();
        }


    }

    /**
     * Stores the activity's application context in last_context before showing the toast, so later
     * getString calls and the one-argument showMessage use it too.
     */
    public static void showMessage( String msg, Activity activity){
        try {

            last_context=activity.getApplicationContext();
            Log.d("showMessage",msg);

           Toast.makeText(last_context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            Log.w("showMessage", "Fail to show: "+msg);
            e.printStackTrace();
        }



    }

}
