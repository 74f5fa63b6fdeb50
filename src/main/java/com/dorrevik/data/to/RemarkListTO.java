/*
 * Adds a public list of AccountRemarkTO to BaseTO; it is null when the key is absent.
 */
package com.dorrevik.data.to;

import java.util.List;

/** The remarks of the remembered accounts. */
public class RemarkListTO extends BaseTO {

    public List<AccountRemarkTO> remarks;
}
