/*
 * ReadCardFromSerialportTest expects brilavex_validateCRC_Err from oneCommand100X1 when the
 * module's corrupt field is 13.
 */
package com.brilavex.instances;

/**
 * Result of one SDsEs command (ReadCardFromSerialport.oneCommand100X1).
 */
public enum serviceEnum {
	brilavex_validateCRC_OK, brilavex_validateCRC_Err, brilavex_protocolheader_Err, brilavex_datalenth_Err, brilavex_stateCode_Err, brilavex_data_null
}
