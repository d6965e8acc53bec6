/*
 * ProfileService implementation whose methods do no work. get, getAll and save return null, and
 * delete returns without effect, so callers receive null rather than an empty Optional.
 */
package io.tellevan.UltimatePOS.profile.service.impl;

import io.tellevan.UltimatePOS.domain.Profile;
import io.tellevan.UltimatePOS.profile.service.ProfileService;

import java.util.Optional;

public class ProfileServiceImpl implements ProfileService{

    @Override
    public Optional<Profile> get(String id) {
        return null;
    }

    @Override
    public Iterable<Profile> getAll() {
        return null;
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public Profile save(Profile entity) {
        return null;
    }
}
