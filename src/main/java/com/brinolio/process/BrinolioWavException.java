package com.brinolio.process;

import com.brinolio.BrinolioException;

/**
 * Adds no members; it only separates its failures from other BrinolioException cases by type.
 */
public class BrinolioWavException extends BrinolioException {

}
