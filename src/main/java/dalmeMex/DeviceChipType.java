/*
 * The microcontroller families a connection can record through CommsInterfaceBase.setChipType.
 */
package dalmeMex;

public enum DeviceChipType {

	PIC18F4550,
	PIC18F87J50,
	PIC32MZ;
}
