/*
 * ReadCardFromSerialportTest expects readIDCard_Serialport_closeed from oneCommand when no port
 * has been opened.
 */
package com.brilavex.values;

/**
 * Result of one reader command (ReadCardFromSerialport.oneCommand).
 */
public enum readIDCardStatus {
	brilavex_validateCRC_OK, brilavex_validateCRC_Err, brilavex_protocolheader_Err, brilavex_datalenth_Err, brilavex_data_null, readIDCard_Serialport_closeed
}
