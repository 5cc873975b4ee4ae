/*
 * Adds no state to ScanResult; CertificateOfIncomeResult and HealthInsuranceResult extend it.
 */
package com.norsania.mi.data.result;

public class DocScanResult extends ScanResult {
    public DocScanResult() {
    }
}
