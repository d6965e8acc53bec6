/*
 * A client entity that extends ThirdPartie with a lazily loaded set of memberships.
 */
package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.crm.domain.Membership;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

/**
 * A Client.
 */

@Entity
public class Client extends ThirdPartie {

    private static final long serialVersionUID = 3107844455283777046L;

    /**
     * Unidirectional one-to-many: the join column named client lives in the membership table and
     * holds this client's key.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "client")
    private Set<Membership> memberships;

    
}
