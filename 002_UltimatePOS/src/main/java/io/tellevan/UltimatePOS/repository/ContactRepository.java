/*
 * Spring Data repository for Contact entities keyed by UUID, with paging and sorting.
 */
package io.tellevan.UltimatePOS.repository;

import io.tellevan.UltimatePOS.domain.Contact;

import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface ContactRepository extends PagingAndSortingRepository<Contact, UUID> {}
