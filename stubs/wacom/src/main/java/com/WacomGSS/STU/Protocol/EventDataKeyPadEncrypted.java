// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

public class EventDataKeyPadEncrypted {
}
