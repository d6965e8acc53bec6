/*
 * Spring service that meets ClubService by passing each of its four calls directly to
 * ClubRepository, adding no logic of its own.
 */
package io.tellevan.UltimatePOS.crm.service.impl;

import io.tellevan.UltimatePOS.crm.domain.Club;
import io.tellevan.UltimatePOS.crm.repository.ClubRepository;
import io.tellevan.UltimatePOS.crm.service.ClubService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClubServiceImpl implements ClubService {

    private ClubRepository clubRepository;

    /**
     * Setter injection: until Spring calls this, clubRepository is null and every method would
     * throw NullPointerException.
     */
    @Autowired
    public void setClubRepository(ClubRepository clubRepository) {
        this.clubRepository = clubRepository;
    }

    @Override
    public Optional<Club> get(UUID id) {
        // Returns an empty Optional when no club has this id.
        return clubRepository.findById(id);
    }

    @Override
    public Iterable<Club> getAll() {
        return clubRepository.findAll();
    }

    @Override
    public void delete(UUID id) {
        clubRepository.deleteById(id);
    }

    @Override
    public Club save(Club entity) {
        return clubRepository.save(entity);
    }
}
