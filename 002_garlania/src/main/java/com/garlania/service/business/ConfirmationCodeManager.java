/*
 * Issues random confirmation codes and checks a submitted code against a list of candidates.
 * createConfirmationCode stores a new active code whose expiry and regeneration deadlines are
 * measured from the current UTC time. validate finds the first code with equal text and ranks its
 * state.
 */
package com.garlania.service.business;

import com.garlania.data.confirmation_code.ConfirmationCode;
import com.garlania.data.confirmation_code.ConfirmationCodeValidationStatus;
import com.garlania.service.repository.ConfirmationCodeRepository;

import jakarta.annotation.Nullable;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Slf4j
public class ConfirmationCodeManager {
    private final ConfirmationCodeRepository confirmationCodeRepository;

    @Transactional
    public ConfirmationCode createConfirmationCode(long secondsTillExpire, long secondsTillRegenerate) {
        ConfirmationCode confirmationCode = new ConfirmationCode();
        String code = UUID.randomUUID().toString();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        confirmationCode.setStatus(ConfirmationCode.Status.Active);
        confirmationCode.setCode(code);

        final int millisInSecond = 1000;

        // Seconds are scaled to milliseconds, so 3600 seconds becomes 3,600,000 ms, which is one
        // hour from now.
        confirmationCode.setExpireDate(now.plus(secondsTillExpire * millisInSecond, ChronoUnit.MILLIS));
        confirmationCode.setRegenerateBlockedUntilDate(now.plus(secondsTillRegenerate * millisInSecond, ChronoUnit.MILLIS));
        return confirmationCodeRepository.save(confirmationCode);
    }

    public ConfirmationCodeValidationStatus validate(@Nullable List<ConfirmationCode> confirmationCodes,
                                                     String code) {

        // A null or empty list, or a null code, is Invalid before any search takes place.
        if (null == confirmationCodes || confirmationCodes.isEmpty() || null == code) {
            return ConfirmationCodeValidationStatus.Invalid;
        }

        ConfirmationCode
                matchingCode = confirmationCodes.stream()
                .filter(c -> StringUtils.equals(c.getCode(), code))
                .findFirst()
                .orElse(null);

        // The checks run in a fixed order: an outdated code counts as Invalid before it can be
        // reported as used, and a used code counts as AlreadyUsed before expiry is considered, so
        // a confirmed and expired code yields AlreadyUsed.
        if (null == matchingCode || matchingCode.isOutdated()) {
            return ConfirmationCodeValidationStatus.Invalid;
        }

        if (matchingCode.isConfirmed()) {
            return ConfirmationCodeValidationStatus.AlreadyUsed;
        }

        if (matchingCode.isExpired()) {
            return ConfirmationCodeValidationStatus.Expired;
        }

        return ConfirmationCodeValidationStatus.Valid;
    }
}
