package io.tellevan.UltimatePOS.stock.service.impl;

import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;
import io.tellevan.UltimatePOS.stock.repository.ProcessedOperationRepository;
import io.tellevan.UltimatePOS.stock.service.ProcessedOperationService;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of ProcessedOperationService
 * This class manage the registry of a POS operation
 *
 */
@Service
public class ProcessedOperationServiceImpl implements ProcessedOperationService {

    /**
     * Injected by setter; the field name is kept as spelled.
     */
    private ProcessedOperationRepository procesedOperationRepository;
    @Autowired
    public void setProcesedOperationRepository(ProcessedOperationRepository procesedOperationRepository) {
        this.procesedOperationRepository = procesedOperationRepository;
    }

    /**
     * Get ProcessedOperation
     * @param id the uuid of the operation as String
     * @return the ProcessedOperation found
     */
    @Override
    public Optional<ProcessedOperation> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a malformed id, before the
        // repository is reached.
        return procesedOperationRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<ProcessedOperation> getAll() {
        return procesedOperationRepository.findAll();
    }

    /**
     * Delete ProcessedOperation
     * @param id the identifier of the operation
     */
    @Override
    public void delete(String id) {
        // A malformed id throws IllegalArgumentException here as well, so nothing is deleted.
        procesedOperationRepository.deleteById(UUID.fromString(id));
    }

    /**
     * Save ProcessedOperation
     * @param entity the object to persist
     * @return the object persisted
     */
    @Override
    public ProcessedOperation save(ProcessedOperation entity) {
        // Returns the entity the repository gives back from save, which may differ from the
        // instance passed in.
        return procesedOperationRepository.save(entity);
    }
}
