/*
 * Declares an empty type with no fields or methods.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.DataModels;

public class RGBtoGRAY {
}
