/*
 * Stand-in for the 700D scanner SDK's error holder, for running the library off the device.
 */
package cn.com.aratek.dev;

public class AraError {
}
